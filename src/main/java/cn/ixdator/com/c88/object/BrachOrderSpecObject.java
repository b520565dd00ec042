/*
 * Plain holder of four strings with no parse method; callers set the fields directly.
 */
package cn.ixdator.com.c88.object;

/**
 * An option chosen for a goods line of an order (a cpgs child of the line): the spec group and the
 * option.
 */
public class BrachOrderSpecObject {
	public String cpgs_id = "";
	public String cpgs_name = "";
	public String ccst_id = "";
	public String ccst_name = "";
}
