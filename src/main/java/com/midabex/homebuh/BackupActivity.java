/*
 * Backup screen whose behaviour comes wholly from BaseListActivity; onCreate only delegates.
 */
package com.midabex.homebuh;

import android.os.Bundle;

public class BackupActivity extends BaseListActivity {

    @Override
    public void onCreate(Bundle saveState) {
        super.onCreate(saveState);
    }
}
