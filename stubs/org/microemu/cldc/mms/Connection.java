/*
 * Stand-in for the phone's messaging radio (a device): MicroEmulator's handler of mms://, the same
 * outbox as org.microemu.cldc.sms.Connection.
 */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
