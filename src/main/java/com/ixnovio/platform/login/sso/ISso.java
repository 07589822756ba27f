package com.ixnovio.platform.login.sso;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which one game hands its login to another game on the same device, in
 * the shape the aidl tool gives an interface with one method, String getSsoToken().
 */
public interface ISso extends IInterface {

	/**
	 * Local side: a service returns a subclass from onBind.
	 */
	public static abstract class Stub extends Binder implements ISso {

		private static final String DESCRIPTOR = "com.ixnovio.platform.login.sso.ISso";

		static final int TRANSACTION_getSsoToken = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, otherwise a proxy that calls
		 * across processes; null for a null binder.
		 */
		public static ISso asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ISso) {
				return (ISso) iin;
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getSsoToken:
				data.enforceInterface(DESCRIPTOR);
				String result = this.getSsoToken();
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISso {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String getSsoToken() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSsoToken, data, reply, 0);
					reply.readException();
					result = reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}

	/**
	 * "logintoken:appid:userid:username:expiretime:servermode" of the game's logged-in user, or
	 * null when nobody is logged in.
	 */
	public String getSsoToken() throws RemoteException;
}
