/*
 * Plain holder that pairs a name with an integer code.
 */
package com.dormerex.nga.gen2;

public class CodedMessage
{
    String name;
    int code;
}
