/*
 * Shows the chat page of the friend named by the bfName extra.
 */
package com.alvitia.botfriendsapp;

/** 봇프렌즈 채팅 화면. */
public class ChatActivity extends InfoActivity {

    @Override
    String getPage() {
        return "chatting.php?bfName=" + getIntent().getStringExtra("bfName");
    }
}
