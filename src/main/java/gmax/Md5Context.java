package gmax;

/**
 * This class holds the MD5 state variables during an MD5 computation.
 */
final class Md5Context {
    //the context for the MD5 computation
    int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    long byteCount = 0;
    /**
     * Holds one 64-byte MD5 input block.
     */
    byte[] buffer = new byte[64];
    
public Md5Context(){
}

/**
 * Copy constructor
 */
public Md5Context(Md5Context toClone){
    // Copies each element so the clone shares no arrays with the original.
    state[0] = toClone.state[0];
    state[1] = toClone.state[1];
    state[2] = toClone.state[2];
    state[3] = toClone.state[3];
    for (int i = 0; i < buffer.length; i ++)
        buffer[i] = toClone.buffer[i];
    byteCount = toClone.byteCount;
}
}
