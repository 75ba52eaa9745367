/*
 * Decides once per process whether app data goes to internal or external storage, keeps the choice
 * in a static field, and turns it into a folder path. When external storage is unmounted, it shows
 * a dialog on the UI thread and blocks the calling thread until the dialog is up. If the location
 * was already fixed to EXTERNAL, it then returns no location. An undecided state with removable,
 * unmounted storage asks the user instead, and only a Yes answer fixes INTERNAL.
 */
package com.fendenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

public class DataStorage {
	enum StorageLocation {
		UNDEFINED(0), INTERNAL(1), EXTERNAL(2);

		private int value;

		private StorageLocation(int value) {
			this.value = value;
		}

		/**
		 * Linear search over the constants; a value with no match, such as 5, gives null.
		 */
		public static StorageLocation fromValue(int value) {
			for (StorageLocation location : StorageLocation.values()) {
				if (value == location.getValue()) {
					return location;
				}
			}
			return null;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Volatile because the dialog's Yes button writes it on the UI thread while other threads read
	 * it.
	 */
	private static volatile StorageLocation storageLocation = StorageLocation.UNDEFINED;

	public static StorageLocation checkDataStorageLocation(Activity foregroundActivity) {
		final Activity fActivity = foregroundActivity;

		if (storageLocation != StorageLocation.UNDEFINED) {
			if (storageLocation.equals(StorageLocation.EXTERNAL)
					&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {

				final Object dialogLock = new Object();
				// A one-element array, so the Runnable can set a flag that the waiting thread
				// sees.
				final boolean[] dialogShown = { false };

				// The caller holds dialogLock while posting; the Runnable's synchronized block can
				// only enter after wait releases the lock, so the notify cannot come before the
				// wait.
				synchronized (dialogLock) {
					foregroundActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
							builder.setMessage("SD card is not present!").setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
							builder.show();
							synchronized (dialogLock) {
								dialogShown[0] = true;
								dialogLock.notify();
							}
						}
					});
					// block until the dialog has been shown
					try {
						// Loops to ignore spurious wakeups; an interrupt ends the wait and the
						// method goes on to return null.
						while (!dialogShown[0])
							dialogLock.wait();
					} catch (InterruptedException e) {
					}
				}

				return null;
			}
		} else if (Environment.isExternalStorageRemovable()
				&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
			final Object dialogLock = new Object();
			final boolean[] dialogShown = { false };

			synchronized (dialogLock) {
				foregroundActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(fActivity);
						builder.setMessage("SD card is not present! use internal storage instead?").setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										storageLocation = StorageLocation.INTERNAL;
									}
								}).setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						builder.show();
						synchronized (dialogLock) {
							dialogShown[0] = true;
							dialogLock.notify();
						}
					}
				});
				// block until the dialog has been shown
				try {
					while (!dialogShown[0])
						dialogLock.wait();
				} catch (InterruptedException e) {
				}
			}
		} else {
			// Non-removable or mounted storage fixes EXTERNAL for the rest of the process. Unmounted,
			// it gets the answer of every later call: the notice and no folder.
			storageLocation = StorageLocation.EXTERNAL;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
				return checkDataStorageLocation(foregroundActivity);
		}

		// After the question dialog, this returns the field as it is when the wait ends, which is
		// UNDEFINED unless Yes was already picked.
		return storageLocation;
	}

	public static String getApplicationDataFolder(Activity foregroundActivity) {
		String dataDir = null;

		StorageLocation storageLoc = checkDataStorageLocation(foregroundActivity);
		if (storageLoc == null)
			return null;

		// UNDEFINED, as left by a question not yet answered Yes, falls through with dataDir still
		// null.
		switch (storageLoc) {
		case INTERNAL:
			dataDir = foregroundActivity.getFilesDir().getAbsolutePath();
			break;

		case EXTERNAL:
			dataDir = foregroundActivity.getExternalFilesDir(null).getAbsolutePath();
			break;

		case UNDEFINED:
		default:
			break;
		}

		return dataDir;
	}
}
