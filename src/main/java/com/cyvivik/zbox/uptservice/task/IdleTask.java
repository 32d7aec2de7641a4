/*
 * A shared, eagerly created view listener whose setCallback ignores the sink it receives.
 */
package com.cyvivik.zbox.uptservice.task;

import com.cyvivik.zbox.uptservice.ZboxConnection;

import app.listener.CommandSink;

public class IdleTask implements ZboxConnection.ViewListener {
    private IdleTask() {}
    private static IdleTask INSTANCE=new IdleTask();
    public static IdleTask getInstance(){
        return INSTANCE;
    }


    @Override
    public void setCallback(CommandSink p) {

    }
}
