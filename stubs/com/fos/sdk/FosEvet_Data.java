/*
 * Stand-in for the camera SDK's data class com.fos.sdk.FosEvet_Data (part of a native device
 * library that cannot be had): one queued camera event as GetEvent fills it: id and len bytes of
 * tag text in data.
 */
package com.fos.sdk;

public class FosEvet_Data {
    public int id;
    public int len;
    public byte[] data;
}
