/*
 * Gson-mapped category entry; its name is read from the JSON "classname" key.
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

public class Category {
	public int id;

	@SerializedName("classname")
	public String name;

	public String intro;

	public int ishot;

	public int istaobao;

	public String pic;

}
