/*
 * Callback for tag pickers; TagEditDialog calls it with its own type, then the picked tag's id and
 * name.
 */
package jy.DangMaLa.find;

/**
 * Told which tag was picked; type says which kind of tag (age or scene).
 */
public interface OnTagSelectedListener {

	void onTagSelected(int type, int id, String name);

}
