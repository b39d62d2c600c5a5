/*
 * Holds an API command name and its string parameters for a network call.
 */
package jy.DangMaLa.model;

import java.util.Map;

/**
 * 一条接口命令：命令名和它的参数
 */
public class Command {

    public String name;
    public Map<String, String> params;

    public Command(String name, Map<String, String> params) {
        this.name = name;
        this.params = params;
    }
}
