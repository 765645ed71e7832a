/*
 * Hands each change of a login-mode radio group to PlatformPages.loginModeChanged, along with the
 * two mode buttons, the group, and the password and phone fields it was built with.
 */
package com.valsanex.ancall;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class LoginModeListener implements RadioGroup.OnCheckedChangeListener {
    public final PlatformPages pages;
    public final RadioButton smsMode;
    public final RadioButton passwordMode;
    public final RadioGroup modes;
    public final EditText password;
    public final EditText phone;

    public LoginModeListener(PlatformPages platformPages, RadioButton smsMode, RadioButton passwordMode, RadioGroup modes, EditText password, EditText phone) {
        this.pages = platformPages;
        this.smsMode = smsMode;
        this.passwordMode = passwordMode;
        this.modes = modes;
        this.password = password;
        this.phone = phone;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Both the stored group and the group that raised the event are passed on, with the new
        // checked id.
        this.pages.loginModeChanged(this.smsMode, this.passwordMode, this.modes, this.password, this.phone, radioGroup, checkedId);
    }
}
