// Stands in for Google Play services' AccountPicker: the intent opens AccountPickerActivity (also
// in stubs/), which lists the device's AccountManager accounts of the allowed types.
package com.google.android.gms.common;

import android.content.Intent;

import java.util.List;

public final class AccountPicker {
    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return new Intent(AccountPickerActivity.ACTION).putExtra("allowableAccountTypes", options.allowableAccountTypes.toArray(new String[0]));
    }

    public static class AccountChooserOptions {
        final List<String> allowableAccountTypes;

        AccountChooserOptions(List<String> allowableAccountTypes) {
            this.allowableAccountTypes = allowableAccountTypes;
        }

        public static class Builder {
            private List<String> allowableAccountTypes;

            public Builder setAllowableAccountsTypes(List<String> allowableAccountTypes) {
                this.allowableAccountTypes = allowableAccountTypes;
                return this;
            }

            public AccountChooserOptions build() {
                return new AccountChooserOptions(allowableAccountTypes);
            }
        }
    }
}
