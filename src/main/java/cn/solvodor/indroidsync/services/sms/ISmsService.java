/*
 * Defines a Binder IPC contract for reading SMS conversation threads and messages. A service
 * subclasses Stub to answer calls, and a client uses Proxy to make them. Proxy writes an interface
 * token and the arguments into a Parcel, sends it under a numeric transaction code, then reads
 * back an exception marker and the result. Stub.onTransact checks the token, reads the arguments
 * in the same order, calls the subclass's implementation and writes the reply. Both sides must
 * agree on each code and on the order of every write and read.
 */
package cn.solvodor.indroidsync.services.sms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ISmsService extends IInterface {

	public int get(java.lang.String name) throws RemoteException;

	public Thread[] getThreads(int position, int size) throws RemoteException;

	public Message[] getMessages(int thread_id, int position, int size)
			throws RemoteException;

	public static abstract class Stub extends Binder implements ISmsService {

		private static final String DESCRIPTOR = "cn.solvodor.indroidsync.services.sms.ISmsService";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, and Proxy and Stub must use the same
		 * offset for each method, so renumbering one side alone sends calls to the wrong case.
		 */
		static final int TRANSACTION_get = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getThreads = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getMessages = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an ISmsService interface, generating a
		 * proxy if needed.
		 */
		public static ISmsService asInterface(IBinder obj) {
			// A null binder yields null rather than a Proxy that wraps nothing.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// When the binder lives in the caller's process, queryLocalInterface returns the Stub
			// itself, so calls go direct without parceling; otherwise a Proxy marshals them.
			if (((iin != null) && (iin instanceof ISmsService))) {
				return ((ISmsService) iin);
			}
			return new ISmsService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_get: {
				// enforceInterface throws if the token the Proxy wrote with writeInterfaceToken
				// does not match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				int _result = this.get(_arg0);
				// writeNoException must come before the result because the Proxy calls
				// readException before it reads the value.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getThreads: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();				
				Thread[] _result = this.getThreads(_arg0,_arg1);
				reply.writeNoException();
				// A null array from the implementation is written as length -1 and comes back from
				// createTypedArray as null, not as an empty array.
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			case TRANSACTION_getMessages: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				int _arg2 = data.readInt();
				Message[] _result = this.getMessages(_arg0,_arg1,_arg2);
				reply.writeNoException();
				reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				return true;
			}
			}
			// Codes not handled here fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISmsService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int get(java.lang.String name) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				// The finally block recycles both parcels even when transact or readException
				// throws, which returns them to the Parcel pool.
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			public Thread[] getThreads(int position, int size)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Thread[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(position);
					_data.writeInt(size);
					mRemote.transact(Stub.TRANSACTION_getThreads, _data, _reply, 0);
					_reply.readException();
					// Thread here is this package's Parcelable Thread, not java.lang.Thread, and
					// its CREATOR rebuilds each element.
					_result = _reply.createTypedArray(Thread.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public Message[] getMessages(int thread_id, int position, int size) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Message[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(thread_id);
					_data.writeInt(position);
					_data.writeInt(size);
					mRemote.transact(Stub.TRANSACTION_getMessages, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createTypedArray(Message.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}
	}


}
