/*
 * Mirrors a status/message/data reply whose data holds a list of presses, each with only a name.
 */
package com.kk.union.kkyingyuk.bean;

import java.util.List;

public class PressInfo {
    public int status;
    public String message;
    public Data data;
    public class Data{
        public List<Press> presss;
    }
    public class Press{
        public String name;
    }
}
