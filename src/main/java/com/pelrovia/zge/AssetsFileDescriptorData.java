/*
 * Holds an open file descriptor together with the byte offset and length of the pack inside that
 * file.
 */
package com.pelrovia.zge;

import java.io.FileDescriptor;

/**
 * An open pack handed to the native engine: the file and the part of it that holds the pack.
 */
public class AssetsFileDescriptorData {
	public FileDescriptor FD;
	public long Offset;
	public long Length;
}
