/*
 * Gson-mapped category group: name from "classname", children from "childclasses".
 */
package jy.DangMaLa.find;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryGroup {

	@SerializedName("classname")
	public String name;

	public int id;

	@SerializedName("childclasses")
	public List<Category> categoryList;

}
