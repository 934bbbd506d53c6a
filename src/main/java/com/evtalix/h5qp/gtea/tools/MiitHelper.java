/*
 * getDeviceIds starts the SDK with this object as listener. The ids arrive later through
 * OnSupport, which forwards them to the AppIdsUpdater given at construction.
 */
package com.evtalix.h5qp.gtea.tools;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

/**
 * Asks the device-id (MSA) SDK for OAID, VAID and AAID and hands them to the updater.
 */
public class MiitHelper implements IIdentifierListener
{
	public interface AppIdsUpdater
	{
		void OnIdsAvalid(String oaid, String vaid, String aaid, boolean bSupportMiit);
	}

	private AppIdsUpdater _listener;

	public MiitHelper(AppIdsUpdater callback)
	{
		_listener = callback;
	}

	public void getDeviceIds(Context cxt)
	{
		int code = MdidSdkHelper.InitSdk(cxt, true, this);
		// The return code is only logged; nothing here acts on it.
		Log.d("MiitHelper", "InitSdk:" + code);
	}

	@Override
	public void OnSupport(boolean isSupport, IdSupplier supplier)
	{
		// Without a supplier the updater is never called, so the caller gets no answer at all.
		if (supplier == null) return;
		_listener.OnIdsAvalid(supplier.getOAID(), supplier.getVAID(), supplier.getAAID(), isSupport);
	}
}
