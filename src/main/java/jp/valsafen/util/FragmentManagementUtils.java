/*
 * Switches the fragment in R.id.content, adding each switch to the back stack so Back reverses it;
 * startFragmentForTab first clears the existing stack, and startWebFragment passes the URL that
 * WebViewFragment reads as "arg_url".
 */
package jp.valsafen.util;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import jp.valsafen.R;
import jp.valsafen.fragment.WebViewFragment;

public class FragmentManagementUtils {
    
    // バックスタックを空にしてから次のFragmentに遷移する
    public static void startFragmentForTab(Activity activity, Fragment fragment){
    	FragmentManager fm = activity.getFragmentManager();
    	if (fm != null){
    		if ( 0 < fm.getBackStackEntryCount() ){
	    		// Popping inclusively to the oldest entry's id removes every entry on the stack.
	    		FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
	    		// 先頭のエントリを含めてバックスタックをポップ
	    		fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    		// さらにバックスタックを一つポップ
	    		fm.popBackStack();
    		}
    	}
    	FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.content, fragment);
        // Commits even after the activity saved its state, so the switch may be lost if the
        // activity is recreated.
        ft.commitAllowingStateLoss();
    }
    
    // Fragmentの切り替え
    public static void startFragment(Activity activity, Fragment fragment){
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.content, fragment);
        ft.commitAllowingStateLoss();
    }

    // WebViewFragmentの表示
    public static void startWebFragment(Activity activity, String url){
    	WebViewFragment fragment = new WebViewFragment();
    	Bundle args = new Bundle();
    	// An empty or null url makes WebViewFragment load the store URL.
    	args.putString("arg_url", url);
    	fragment.setArguments(args);
    	FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    	ft.addToBackStack(null);
        ft.replace(R.id.content, fragment);
        ft.commitAllowingStateLoss();
    }
    
    
}
