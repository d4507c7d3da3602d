/*
 * Defines a one-method Binder interface for sending a gaming-service message made of a type code,
 * three strings, six ints and an optional Bundle. Callers get an IRogProxy from Stub.asInterface:
 * in the same process it is the Stub itself, otherwise a Proxy that writes the arguments into a
 * Parcel and sends a one-way transaction, which Stub.onTransact on the other side reads back in
 * the same order. A process-wide default implementation, set at most once, receives calls whose
 * transaction is not handled.
 */
package com.teltario.ims.rogproxy;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the gaming service.
 */
public interface IRogProxy extends IInterface {
  void sendMessage(int type, String command, String packageName, String extra, int arg1, int arg2,
      int arg3, int arg4, int arg5, int arg6, Bundle data) throws RemoteException;

  abstract class Stub extends Binder implements IRogProxy {
    /**
     * The Proxy writes this as the interface token and onTransact checks it with enforceInterface,
     * so both sides must use the same string.
     */
    private static final String DESCRIPTOR = "com.teltario.ims.rogproxy.IRogProxy";
    static final int TRANSACTION_sendMessage = 1;

    public Stub() {
      // Registers this object under DESCRIPTOR so that asInterface, called in the same process,
      // gets it back from queryLocalInterface.
      attachInterface(this, DESCRIPTOR);
    }

    public static IRogProxy asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (localInterface != null && localInterface instanceof IRogProxy) {
        return (IRogProxy) localInterface;
      }
      // A remote binder has no local interface, so calls are marshalled through a Proxy.
      return new Proxy(binder);
    }

    public static IRogProxy getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    public static boolean setDefaultImpl(IRogProxy impl) {
      // Only the first non-null implementation is kept; later calls return false and leave it
      // unchanged.
      if (Proxy.sDefaultImpl == null && impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      if (code != TRANSACTION_sendMessage) {
        if (code != IBinder.INTERFACE_TRANSACTION) {
          return super.onTransact(code, data, reply, flags);
        }
        reply.writeString(DESCRIPTOR);
        return true;
      }
      data.enforceInterface(DESCRIPTOR);
      // Reads must follow the Proxy's write order exactly; the int just before the Bundle says
      // whether a Bundle follows. No reply is written because the call is one-way.
      sendMessage(data.readInt(), data.readString(), data.readString(), data.readString(),
          data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(),
          data.readInt(), data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
      return true;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    private static class Proxy implements IRogProxy {
      public static IRogProxy sDefaultImpl;
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void sendMessage(int type, String command, String packageName, String extra,
          int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, Bundle data)
          throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeInt(type);
          parcel.writeString(command);
          parcel.writeString(packageName);
          parcel.writeString(extra);
          parcel.writeInt(arg1);
          parcel.writeInt(arg2);
          parcel.writeInt(arg3);
          parcel.writeInt(arg4);
          parcel.writeInt(arg5);
          parcel.writeInt(arg6);
          if (data != null) {
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
          } else {
            parcel.writeInt(0);
          }
          // Fall back to the default implementation when the remote call is not handled.
          if (mRemote.transact(TRANSACTION_sendMessage, parcel, null, IBinder.FLAG_ONEWAY)
              || IRogProxy.Stub.getDefaultImpl() == null) {
            return;
          }
          // Reached only when transact returned false and a default implementation has been set.
          IRogProxy.Stub.getDefaultImpl().sendMessage(type, command, packageName, extra,
              arg1, arg2, arg3, arg4, arg5, arg6, data);
        } finally {
          // Runs even if transact throws, so the pooled parcel is always given back.
          parcel.recycle();
        }
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
    }
  }

  class Default implements IRogProxy {
    @Override
    public IBinder asBinder() {
      return null;
    }

    @Override
    public void sendMessage(int type, String command, String packageName, String extra,
        int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, Bundle data) {}
  }
}
