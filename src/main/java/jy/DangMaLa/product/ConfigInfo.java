/*
 * Holds configuration values; ProductAddActivity reads its buyfrom list as purchase sources.
 */
package jy.DangMaLa.product;

import java.util.List;

public class ConfigInfo {
    public List<String> buyfrom;
    public int todayDiscount;
    public int listCreate;
    public int androidVersion;
    public String androidInfo;
}
