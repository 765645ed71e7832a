package com.valsanex.ancall;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Forwards a radio group change to the loginPage handler on PlatformPages, passing the two
 * buttons, the group and the two fields captured when this listener was created.
 */
public final class PlatformPages$$ExternalSyntheticLambda75 implements RadioGroup.OnCheckedChangeListener {
    public final PlatformPages pages;
    public final RadioButton firstButton;
    public final RadioButton secondButton;
    public final RadioGroup buttonGroup;
    public final EditText firstField;
    public final EditText secondField;

    public PlatformPages$$ExternalSyntheticLambda75(PlatformPages platformPages, RadioButton radioButton, RadioButton radioButton2, RadioGroup radioGroup, EditText editText, EditText editText2) {
        this.pages = platformPages;
        this.firstButton = radioButton;
        this.secondButton = radioButton2;
        this.buttonGroup = radioGroup;
        this.firstField = editText;
        this.secondField = editText2;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        this.pages._lambda$loginPage$9$com_valsanex_ancall_PlatformPages(this.firstButton, this.secondButton, this.buttonGroup, this.firstField, this.secondField, radioGroup, checkedId);
    }
}
