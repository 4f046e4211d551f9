/*
 * Holds a list of call messages in a mutable wrapper; the list is stored by reference as passed
 * and may be null.
 */
package cn.renvotra.app.call.data.entity;

import java.util.List;

public class CallMessageList {
    private List<CallMessage> list;

    public CallMessageList(List<CallMessage> list) {
        this.list = list;
    }

    public List<CallMessage> getList() {
        return list;
    }

    public void setList(List<CallMessage> list) {
        this.list = list;
    }
}
