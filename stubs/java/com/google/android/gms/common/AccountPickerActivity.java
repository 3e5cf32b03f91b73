// Stands in for Google Play services' account chooser screen (what AccountPicker's intent opens):
// it lists the accounts of the allowed types that the device's AccountManager holds, and the one
// the user taps goes back as the result, under AccountManager.KEY_ACCOUNT_NAME and KEY_ACCOUNT_TYPE.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class AccountPickerActivity extends Activity {
    public static final String ACTION = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Account> accounts = new ArrayList<>();
        for (String type : getIntent().getStringArrayExtra("allowableAccountTypes")) {
            for (Account account : AccountManager.get(this).getAccountsByType(type)) accounts.add(account);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, accounts.stream().map(a -> a.name).toArray(String[]::new)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Account account = accounts.get(position);
            setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
            finish();
        });
        setContentView(list);
    }
}
