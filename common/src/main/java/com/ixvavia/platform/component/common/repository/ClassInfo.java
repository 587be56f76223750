/*
 * Mutable record of one class in ClassRepository: its name, super type, direct interfaces and
 * whether it is an interface. Its list of implementing class names starts empty, and callers fill
 * it through getImplementClasses.
 */
package com.ixvavia.platform.component.common.repository;

import java.util.ArrayList;
import java.util.List;

/**
 * 类仓库中一个类的信息: 父类, 接口, 是否接口, 及(接口的)实现类列表
 */
public class ClassInfo {

	private String className;

	private String superType;

	private boolean isInterface;

	private List<String> interfaces;

	private List<String> implementClasses = new ArrayList<String>();

	public ClassInfo(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public String getSuperType() {
		return superType;
	}

	public void setSuperType(String superType) {
		this.superType = superType;
	}

	public boolean isInterface() {
		return isInterface;
	}

	public void setInterface(boolean isInterface) {
		this.isInterface = isInterface;
	}

	public List<String> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(List<String> interfaces) {
		this.interfaces = interfaces;
	}

	/**
	 * Returns the live list itself; AnnotationRepository reads it before registering, to avoid
	 * adding a duplicate.
	 */
	public List<String> getImplementClasses() {
		return implementClasses;
	}
}
