package com.ibm.servicestation.core;

public class Copyright
{
	public final static String IBM_COPYRIGHT =
	"Example Corp Confidential\n" + 
	"Service Station Version 1 Release 1\n" +
	"(C) Copyright Example Corp. 2011";
}
