/*
 * Shows the profile page of the friend named by the bfName extra.
 */
package com.alvitia.botfriendsapp;

/** 봇프렌즈 프로필 화면. */
public class ProfileActivity extends InfoActivity {

    @Override
    String getPage() {
        return "profile.php?bfName=" + getIntent().getStringExtra("bfName");
    }
}
