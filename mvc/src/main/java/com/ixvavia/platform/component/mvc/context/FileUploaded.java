package com.ixvavia.platform.component.mvc.context;

import java.io.Serializable;

/**
 * One file of a multipart request: its form field, its file name (without the client's path) and
 * its bytes.
 */
public class FileUploaded implements Serializable {

	private String fieldName;
	private String fileName;
	private byte[] content;

	public FileUploaded(String fieldName, String fileName, byte[] content) {
		this.fieldName = fieldName;
		this.fileName = fileName;
		this.content = content;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}
