/*
 * Scans for Bluetooth LE beacons from service creation to destruction, when
 * BeaconUtils.checkOSVersionForBeacon and RBCApplication.sBeaconEnabled allow it. Each matching
 * scan result vibrates the device and opens the main screen. After that, mBeaconEnabled blocks
 * further reactions until a background task has slept one hour. Binding returns a plain Binder
 * with default transaction handling.
 */
package jp.valsafen;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;

import jp.valsafen.util.BeaconUtils;
import jp.valsafen.util.LogUtils;

/**
 * Beacon電波受信のためのService.
 */
@SuppressLint("NewApi")
public class BeaconService extends Service{
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Held as Object and cast where used; it stays null when onCreate skips the scan setup.
	 */
	private Object mLeScanCallback;
	String mUrl = "";
	
	// 一時間程活性化させないフラグ
	private boolean mBeaconEnabled = true;

	protected final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {

			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		
		if (BeaconUtils.checkOSVersionForBeacon() && RBCApplication.sBeaconEnabled) {
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					if (rssi < 0 && BeaconUtils.checkUUID(scanRecord) && mBeaconEnabled) {
						LogUtils.d("Beacon", "Penetrate!");
						Vibrator vb = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			            vb.vibrate(600);
			            // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
			            startActivity(new Intent(getApplicationContext(),
			    				RBCMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			            // Cleared before the timer starts, so results arriving during the hour are
			            // ignored; onPostExecute then sets it back on the main thread.
			            mBeaconEnabled = false;

			            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								SystemClock.sleep(3600000);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								mBeaconEnabled = true;
							}
			            };
			            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			};
	
			BluetoothManager bluetoothManager = (BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
	
	        // With Bluetooth off or absent no scan starts, and nothing in this service starts one
	        // later.
	        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
	        	mBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
	        }
		}
	}

	@Override
	public void onDestroy() {
		// The scan started in onCreate ends with the service.
		if (mBluetoothAdapter != null) {
			// The adapter is null only when setup was skipped, and then no scan is running.
			mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mLeScanCallback);
		}
		super.onDestroy();
	}
}
