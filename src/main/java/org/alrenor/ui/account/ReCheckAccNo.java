/*
 * Shows a recheck screen. Tapping the recheck view opens BindIdentity with isReCheckIdentity set
 * to true and the accNo extra this activity was started with.
 */
package org.alrenor.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;

public class ReCheckAccNo extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recheck_accno);
    }
    
    public void onClick(View v) {
        int id = v.getId();
        
        if (id == R.id.recheck) {
            String accNo = getIntent().getStringExtra("accNo");
            startBindIdentity(accNo);
        }
    }
    
    private void startBindIdentity(String accNo) {
        Intent intent = new Intent(this, BindIdentity.class);
        intent.putExtra("isReCheckIdentity", true);
        intent.putExtra("accNo", accNo);
        
        startActivity(intent);
        // finish() removes this screen, so Back from BindIdentity does not return here.
        finish();
    }
}
