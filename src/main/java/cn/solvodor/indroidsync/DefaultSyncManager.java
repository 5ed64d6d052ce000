/*
 * Keeps one Bluetooth RFCOMM link to the watch and moves Packet objects over it, each framed as an
 * int length followed by its Java-serialized bytes. connect opens the socket on a background
 * thread and swaps it into mLink under mLinkLock. It then starts a Link whose writer thread drains
 * a queue and whose reader thread decodes packets and hands them to onPacket. Requests, file
 * chunks and remote calls only enqueue on the current Link. REPLY packets wake the RemoteBinder
 * waiting on that call id, and PROJOS packets become a fresh module Transaction on the main
 * thread. Connectivity changes reach every registered module on the main thread.
 */
package cn.solvodor.indroidsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.solvodor.indroidsync.data.Projo;
import cn.solvodor.indroidsync.data.RemoteParcel;
import cn.solvodor.indroidsync.statistic.Statistic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The sync link with the watch: one RFCOMM socket to the locked device, over which projos, files
 * and remote calls travel as packets, each a length and a serialized Packet. Projos from the watch
 * go to their module's transaction on the main thread.
 */
public class DefaultSyncManager {
	private static final String TAG = "DefaultSyncManager";
	/**
	 * The well-known Serial Port Profile UUID, which the watch side must serve for
	 * createRfcommSocketToServiceRecord to find it.
	 */
	public static final UUID SYNC_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	public static final String ACTION_STATE_CHANGE = "receiver.action.STATE_CHANGE";
	public static final String EXTRA_STATE = "extra_state";
	public static final int STATE_CONNECTED = 12;
	public static final int STATE_DISCONNECTED = 10;
	private static final String PREFS = "sync_manager";
	private static final String KEY_LOCKED_ADDRESS = "locked_address";
	/**
	 * Files go out in pieces of this size; for example, 10000 bytes become chunks of 4096, 4096
	 * and 1808, reporting progress 40, 81 and 100.
	 */
	private static final int FILE_CHUNK = 4096;
	/**
	 * Used twice by transact: up to this long waiting for a connect under way, then up to this
	 * long again for the reply, so one call can block for about 30 seconds.
	 */
	private static final long CALL_TIMEOUT_MS = 15000;

	/**
	 * Set by create, and replaced by each further create; null before the first.
	 */
	private static DefaultSyncManager sDefault;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, Module> mModules = new HashMap<String, Module>();
	/**
	 * Maps call id to the binder waiting for its REPLY; entries are removed in transact's finally
	 * block, so a reply arriving after that is dropped.
	 */
	private final HashMap<Integer, RemoteBinder> mPendingCalls = new HashMap<Integer, RemoteBinder>();
	/**
	 * Guards mLink and mConnecting, and is the monitor that awaitLink waits on and connect
	 * notifies.
	 */
	private final Object mLinkLock = new Object();
	private String mLockedAddress;
	private Link mLink;
	/**
	 * True while a connect thread runs, so awaitLink knows a link may still appear.
	 */
	private boolean mConnecting;
	/**
	 * Taken and incremented only while holding mPendingCalls.
	 */
	private int mNextCallId = 1;

	public interface OnFileChannelCallBack {
		void onRetrieveComplete(String name, boolean complete);

		void onSendComplete(String name, boolean complete);

		void onProgressChanged(String name, int progress);
	}

	/** One unit on the link. */
	public static class Packet implements Serializable {
		/**
		 * Both ends decode the same class, so this must match the peer's value or decoding fails.
		 */
		private static final long serialVersionUID = 1L;
		public static final int PROJOS = 0;
		public static final int FILE = 1;
		public static final int CALL = 2;
		public static final int REPLY = 3;

		/**
		 * Selects which fields are used: PROJOS uses module and projos; FILE uses module, name,
		 * data, offset and length; CALL uses module, name, id, code and parcel; REPLY uses id,
		 * code and parcel.
		 */
		public int kind;
		public String module;
		public ArrayList<Projo> projos;
		/** file name, or the descriptor of a called service */
		public String name;
		public byte[] data;
		public int offset;
		public int length;
		public int id;
		public int code;
		public RemoteParcel parcel;
	}

	private DefaultSyncManager(Context context) {
		mContext = context.getApplicationContext();
		// Restores the address saved by setLockedAddress(address, true) on a previous run.
		mLockedAddress = prefs().getString(KEY_LOCKED_ADDRESS, "");
	}

	public static DefaultSyncManager create(Context context) {
		sDefault = new DefaultSyncManager(context);
		return sDefault;
	}

	public static DefaultSyncManager getDefault() {
		return sDefault;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void registerModule(Module module) {
		synchronized (mModules) {
			// A module with the same name replaces the earlier one; onCreate runs outside the lock
			// so it may call back into the manager.
			mModules.put(module.getName(), module);
		}
		module.onCreate(mContext);
	}

	public Module getModule(String name) {
		synchronized (mModules) {
			return mModules.get(name);
		}
	}

	public String getLockedAddress() {
		return mLockedAddress;
	}

	public boolean hasLockedAddress() {
		return !TextUtils.isEmpty(mLockedAddress);
	}

	/** Locks the address; with save it is kept for the next start. */
	public void setLockedAddress(String address, boolean save) {
		mLockedAddress = address;
		if (save) {
			// commit writes synchronously, so the address is stored before this returns.
			prefs().edit().putString(KEY_LOCKED_ADDRESS, address).commit();
		}
	}

	public boolean isConnected() {
		synchronized (mLinkLock) {
			return mLink != null;
		}
	}

	/**
	 * Opens the link to that device off the main thread. On success the address is locked and the
	 * modules are told; either way ACTION_STATE_CHANGE goes out with the state.
	 */
	public void connect(final String address) {
		synchronized (mLinkLock) {
			// Set before the thread starts, so an awaitLink call made right after connect already
			// sees a connect under way.
			mConnecting = true;
		}
		new Thread("sync-connect") {
			@Override
			public void run() {
				Link link = null;
				try {
					BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
							.createRfcommSocketToServiceRecord(SYNC_UUID);
					// Blocks until the socket is open or fails.
					socket.connect();
					link = new Link(socket);
				} catch (Exception e) {
					// Any failure leaves link null; an existing mLink is then kept as it was.
					Log.w(TAG, "connect " + address + " failed: " + e);
				}
				Link old;
				synchronized (mLinkLock) {
					old = mLink;
					if (link != null) {
						mLink = link;
					}
					mConnecting = false;
					// Wakes every awaitLink waiter, whether or not this connect succeeded.
					mLinkLock.notifyAll();
				}
				if (link != null) {
					// The old link is closed only after mLink stops pointing to it, so its lost()
					// sees it is not current and posts no disconnect to the modules.
					if (old != null) {
						old.close();
					}
					setLockedAddress(address, true);
					link.start();
				}
				final boolean connected = link != null;
				// Modules hear true before the broadcast goes out; on failure, only the
				// STATE_DISCONNECTED broadcast is sent.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (connected) {
							notifyConnectivity(true);
						}
						Intent intent = new Intent(ACTION_STATE_CHANGE);
						intent.putExtra(EXTRA_STATE, connected ? STATE_CONNECTED : STATE_DISCONNECTED);
						mContext.sendBroadcast(intent);
					}
				});
			}
		}.start();
	}

	public void disconnect() {
		Link link;
		synchronized (mLinkLock) {
			link = mLink;
			// mLink is cleared before the close, so the closed link posts no second disconnect of
			// its own.
			mLink = null;
		}
		if (link != null) {
			link.close();
			postConnectivity(false);
		}
	}

	private void postConnectivity(final boolean connected) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyConnectivity(connected);
			}
		});
	}

	private void notifyConnectivity(boolean connected) {
		ArrayList<Module> modules;
		synchronized (mModules) {
			// A snapshot is taken so the module callbacks run without holding mModules.
			modules = new ArrayList<Module>(mModules.values());
		}
		for (Module module : modules) {
			module.onConnectivityStateChange(connected);
		}
	}

	/** The link, waiting for a connect that is under way. */
	private Link awaitLink(long timeoutMs) {
		// A timeout of 0 returns the current mLink at once without waiting. With CALL_TIMEOUT_MS
		// it waits while a connect is under way and no link exists. An interrupt ends the wait and
		// returns whatever mLink holds.
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (mLinkLock) {
			while (mLink == null && mConnecting && System.currentTimeMillis() < end) {
				try {
					// At least 1 ms, because wait(0) would wait without a deadline.
					mLinkLock.wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			return mLink;
		}
	}

	public void request(Config config, Projo projo) {
		ArrayList<Projo> projos = new ArrayList<Projo>();
		projos.add(projo);
		request(config, projos);
	}

	public void request(Config config, ArrayList<Projo> projos) {
		Packet packet = new Packet();
		packet.kind = Packet.PROJOS;
		packet.module = config.getModule();
		packet.projos = projos;
		// No waiting: if no link is up, the projos are dropped and only logged.
		Link link = awaitLink(0);
		if (link == null) {
			Log.w(TAG, "not connected, request of " + packet.module + " dropped");
			return;
		}
		link.send(packet, null);
	}

	/**
	 * Sends a file to the watch in chunks; the module's file channel callback hears the progress
	 * and whether the whole file went out.
	 */
	public void sendFile(final String module, final String name, final int length, final InputStream in) {
		// The callback is looked up once, so a module registered after this call is not told.
		final Module owner = getModule(module);
		final OnFileChannelCallBack callback = owner != null ? owner.getFileChannelCallBack() : null;
		new Thread("sync-file") {
			@Override
			public void run() {
				Link link = awaitLink(0);
				// Shared by every chunk's listener, so the end of the transfer is reported once
				// only.
				boolean[] ended = new boolean[1];
				boolean queued = false;
				try {
					if (link != null) {
						byte[] buffer = new byte[FILE_CHUNK];
						int offset = 0;
						do {
							// Asks for no more than the bytes still owed; for example, with length
							// 10000 and offset 8192 it asks for 1808. If the stream ends early (n
							// < 0), the loop stops with queued false.
							int n = in.read(buffer, 0, Math.min(FILE_CHUNK, Math.max(0, length - offset)));
							if (n < 0) {
								break;
							}
							Packet packet = new Packet();
							packet.kind = Packet.FILE;
							packet.module = module;
							packet.name = name;
							packet.offset = offset;
							packet.length = length;
							// A copy is needed because buffer is refilled for the next chunk while
							// this packet still waits in the writer's queue.
							packet.data = java.util.Arrays.copyOf(buffer, n);
							offset += n;
							// Computed in long, since 100 * offset would overflow int once offset
							// passes about 21 MB. A length of 0 sends one empty chunk that reports
							// 100.
							final int progress = length == 0 ? 100 : (int) (100L * offset / length);
							boolean last = offset >= length;
							link.send(packet, fileEvent(callback, name, progress, last, ended));
						} while (offset < length);
						// True only when every byte was queued; the success end then comes from
						// the last chunk's listener after its write.
						queued = offset >= length;
					}
				} catch (IOException e) {
					Log.w(TAG, "read " + name + " failed: " + e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (!queued) {
					// Reports the failure end with progress 0, unless a chunk's failed write
					// already reported it.
					fileEvent(callback, name, 0, true, ended).onWritten(false);
				}
			}
		}.start();
	}

	/** Tells the file's callback of each written chunk; the end, or the first failure, once. */
	private WriteListener fileEvent(final OnFileChannelCallBack callback, final String name,
			final int progress, final boolean last, final boolean[] ended) {
		return new WriteListener() {
			@Override
			public void onWritten(final boolean ok) {
				// Once the end has been reported, later listeners do nothing; this covers items
				// the writer fails after the link closes.
				if (callback == null || ended[0]) {
					return;
				}
				// Set on the calling thread before posting, so the next chunk's listener already
				// sees it.
				ended[0] = last || !ok;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Progress is reported only for a successful write; the end is reported
						// after the last chunk or the first failure.
						if (ok) {
							callback.onProgressChanged(name, progress);
						}
						if (last || !ok) {
							callback.onSendComplete(name, ok);
						}
					}
				});
			}
		};
	}

	IRemoteBinder getRemoteBinder(String module, String descriptor) {
		// Each call makes a new binder; it keeps no link and reaches the watch through whatever
		// link is current at transact time.
		return new RemoteBinder(module, descriptor);
	}

	/** A service of the watch, reached through CALL and REPLY packets. */
	private class RemoteBinder implements IRemoteBinder {
		private final String mModule;
		private final String mDescriptor;
		/**
		 * mReply and mReplied are guarded by this binder's monitor; onReply sets them on the
		 * reader thread.
		 */
		private RemoteParcel mReply;
		private boolean mReplied;

		RemoteBinder(String module, String descriptor) {
			mModule = module;
			mDescriptor = descriptor;
		}

		@Override
		public synchronized void onReply(int code, RemoteParcel data) {
			mReply = data;
			mReplied = true;
			notifyAll();
		}

		@Override
		public RemoteParcel transact(int code, RemoteParcel data) {
			Link link = awaitLink(CALL_TIMEOUT_MS);
			if (link == null) {
				Log.w(TAG, "not connected, call " + mDescriptor + " " + code + " failed");
				return null;
			}
			Packet packet = new Packet();
			packet.kind = Packet.CALL;
			packet.module = mModule;
			packet.name = mDescriptor;
			packet.code = code;
			packet.parcel = data;
			synchronized (mPendingCalls) {
				// The id is registered before the packet is queued, so even an immediate reply
				// finds its binder.
				packet.id = mNextCallId++;
				mPendingCalls.put(packet.id, this);
			}
			link.send(packet, null);
			// The reply deadline starts only after the packet is queued.
			long end = System.currentTimeMillis() + CALL_TIMEOUT_MS;
			try {
				synchronized (this) {
					while (!mReplied && System.currentTimeMillis() < end) {
						wait(Math.max(1, end - System.currentTimeMillis()));
					}
					// Returns the reply's parcel, or whatever mReply holds when the deadline
					// passes.
					return mReply;
				}
			} catch (InterruptedException e) {
				return null;
			} finally {
				synchronized (mPendingCalls) {
					mPendingCalls.remove(packet.id);
				}
			}
		}
	}

	/**
	 * Runs on the reader thread. REPLY packets are handled there directly; PROJOS packets go to
	 * the main thread; other kinds are not dispatched.
	 */
	private void onPacket(final Packet packet) {
		if (packet.kind == Packet.REPLY) {
			RemoteBinder binder;
			synchronized (mPendingCalls) {
				binder = mPendingCalls.get(packet.id);
			}
			if (binder != null) {
				binder.onReply(packet.code, packet.parcel);
			}
		} else if (packet.kind == Packet.PROJOS) {
			final Module module = getModule(packet.module);
			if (module == null) {
				Log.w(TAG, "no module " + packet.module);
				return;
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Each PROJOS packet gets a new transaction, given a Config named after the
					// packet's module; a null transaction drops the projos.
					Transaction transaction = module.createTransaction();
					if (transaction != null) {
						transaction.onCreate(new Config(packet.module), mContext);
						transaction.onStart(packet.projos);
					}
				}
			});
		}
	}

	/**
	 * type 1 counts written packets and 0 read ones. Nothing is counted until Statistic is
	 * initialized or when the packet has no module.
	 */
	private void countTraffic(int type, String module, int length) {
		Statistic statistic = Statistic.getInstance();
		if (statistic != null && module != null) {
			synchronized (statistic) {
				statistic.addModuleInfoData(type, module, length);
			}
		}
	}

	/** Serialized packet, as it goes on the link. */
	public static byte[] encode(Packet packet) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(packet);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * The frame is a 4-byte big-endian length and then the bytes; it is flushed per packet so each
	 * goes out at once.
	 */
	public static void writePacket(DataOutputStream out, byte[] encoded) throws IOException {
		out.writeInt(encoded.length);
		out.write(encoded);
		out.flush();
	}

	public static byte[] readEncoded(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		// Blocks until the whole frame is read; a stream ending mid-frame throws EOFException,
		// which is an IOException.
		in.readFully(bytes);
		return bytes;
	}

	public static Packet decode(byte[] bytes) throws IOException {
		try {
			return (Packet) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped so callers handle a single exception type.
			throw new IOException(e);
		}
	}

	/**
	 * Called on the writer thread, once per queued packet, with whether it was written.
	 */
	interface WriteListener {
		void onWritten(boolean ok);
	}

	/**
	 * One open socket: a writer thread that owns every write, and a reader thread. Both live as
	 * long as the link, so the far end always sees a live peer.
	 */
	private class Link {
		private final BluetoothSocket mSocket;
		private final DataInputStream mIn;
		private final DataOutputStream mOut;
		/**
		 * Each item is {packet, listener}; the listener may be null.
		 */
		private final LinkedBlockingQueue<Object[]> mQueue = new LinkedBlockingQueue<Object[]>();
		/**
		 * Volatile because close can run on any thread while both loops read it.
		 */
		private volatile boolean mClosed;

		/**
		 * Fails with IOException if the socket's streams can't be had; connect then treats the
		 * connect as failed.
		 */
		Link(BluetoothSocket socket) throws IOException {
			mSocket = socket;
			mOut = new DataOutputStream(socket.getOutputStream());
			mIn = new DataInputStream(socket.getInputStream());
		}

		void start() {
			new Thread("sync-writer") {
				@Override
				public void run() {
					writeLoop();
				}
			}.start();
			new Thread("sync-reader") {
				@Override
				public void run() {
					readLoop();
				}
			}.start();
		}

		void send(Packet packet, WriteListener listener) {
			// Never blocks: the queue is unbounded.
			mQueue.add(new Object[] { packet, listener });
		}

		private void writeLoop() {
			while (!mClosed) {
				Object[] item;
				try {
					// Polls with a timeout so mClosed is checked at least every 500 ms.
					item = mQueue.poll(500, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					break;
				}
				if (item == null) {
					continue;
				}
				Packet packet = (Packet) item[0];
				WriteListener listener = (WriteListener) item[1];
				boolean ok = false;
				try {
					byte[] encoded = encode(packet);
					writePacket(mOut, encoded);
					// Counted only after the write succeeded.
					countTraffic(1, packet.module, encoded.length);
					ok = true;
				} catch (IOException e) {
					Log.w(TAG, "write failed: " + e);
				}
				if (listener != null) {
					listener.onWritten(ok);
				}
				if (!ok) {
					// A failed write drops the link; close sets mClosed, which ends this loop.
					lost();
				}
			}
			// Packets still queued at the end get onWritten(false), so a file transfer under way
			// hears a failure end.
			for (Object[] item : mQueue) {
				if (item[1] != null) {
					((WriteListener) item[1]).onWritten(false);
				}
			}
		}

		private void readLoop() {
			while (!mClosed) {
				try {
					// Blocks for the next frame. After close the read throws, but mClosed is
					// already true, so lost() is not called.
					byte[] encoded = readEncoded(mIn);
					Packet packet = decode(encoded);
					countTraffic(0, packet.module, encoded.length);
					onPacket(packet);
				} catch (IOException e) {
					if (!mClosed) {
						Log.w(TAG, "read failed: " + e);
						lost();
					}
				}
			}
		}

		/** The far end went away. */
		private void lost() {
			boolean current;
			synchronized (mLinkLock) {
				// Only the current link clears mLink and notifies the modules; a replaced or
				// disconnected link stays silent.
				current = mLink == this;
				if (current) {
					mLink = null;
				}
			}
			close();
			if (current) {
				postConnectivity(false);
			}
		}

		void close() {
			// Set before the socket closes, so the reader's exception already sees the link as
			// closed.
			mClosed = true;
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
