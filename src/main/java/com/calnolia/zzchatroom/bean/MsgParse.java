/*
 * Declares an empty class with no fields or methods.
 */
package com.calnolia.zzchatroom.bean;

public class MsgParse {}
