/*
 * Runs content-provider queries, inserts, updates, deletes and a check-then-insert-or-update off
 * the calling thread. Each request is packed into a WorkerArgs and carried in a Message to a
 * worker handler on one HandlerThread looper shared process-wide; the worker makes the resolver
 * call and posts the same WorkerArgs back to this handler, which picks an overridable callback by
 * arg1. Check and update requests can instead be held in an OperationQueue until
 * startProcessingOperations drains them into one applyBatch, or, in memory mode, into the
 * addTabMemoryMode/updateTabMemoryMode hooks. In messages, what carries the token, arg1 the event
 * and arg2 the failed event or batch sub-kind.
 */
package com.htc.fragment.content;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The implicit super() binds this handler to the constructing thread's looper, so every
 * on...Complete callback runs on that thread.
 */
abstract class AsyncQueryHandler extends Handler {
	/**
	 * One object serves both directions: the request fields go to the worker, and result comes
	 * back holding a Cursor, Uri, Integer count or Exception, depending on the event; handler is
	 * where the reply is posted.
	 */
	protected final static class WorkerArgs {
		public Handler handler;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public String orderBy;
		public Object result;
		public Object cookie;
		public ContentValues values;
	}

	protected class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// The resolver is only weakly held; once it is collected, requests are dropped and no
			// reply is sent.
			final ContentResolver resolver = mResolver.get();
			if (resolver == null)
				return;

			WorkerArgs args = null;
			if (msg.obj != null)
				args = (WorkerArgs) msg.obj;

			// token can be replaced below by the type a hook writes, so a reply's what is not
			// always the caller's token.
			int token = msg.what;
			int event = msg.arg1;

			switch (event) {
			case EVENT_ARG_QUERY: {
				if (args != null) {
					Cursor cursor = null;
					try {
						cursor = resolver.query(args.uri, args.projection,
								args.selection, args.selectionArgs,
								args.orderBy);
						if (cursor != null) {
							// For a SQLite-backed cursor, getCount fills the cursor window here on
							// the worker, so the first read on the receiving thread does not do
							// that work.
							cursor.getCount();
						}
					} catch (Exception e) {
						// A failed query is only logged; onQueryComplete then receives a null
						// cursor instead of an exception reply.
						Log.w(LOG_TAG, e.toString());
						if (cursor != null)
							cursor.close();
						cursor = null;
					}
					args.result = cursor;
				}
				break;
			}
			// If the query finds rows, isUpdateRequired reads the first row and writes values,
			// type[0] and tag[0], and the row with that task_tag is updated. Otherwise
			// prepareForInsertion fills values and type[0], and a row is inserted. The one-element
			// arrays are out-parameters for those hooks.
			case EVENT_ARG_CHECK_INSERT_UPDATE: {
				if (args != null) {
					int[] type = new int[1];
					String[] tag = new String[1];
					Cursor cursor = null;
					try {
						boolean isExist = false;
						ContentValues values = new ContentValues();
						cursor = resolver.query(args.uri,
								args.projection, args.selection,
								args.selectionArgs, args.orderBy);
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								isExist = true;
								cursor.moveToFirst();

								isUpdateRequired(args.cookie, cursor, values,
										type, tag);
								token = type[0];
								// type 1008: nothing to update
								if (token != 1008) {
									// result becomes the updated row count; when no update is
									// made, result stays null.
									args.result = resolver.update(args.uri,
											values, "task_tag='" + tag[0] + "'",
											new String[0]);
								}
							}
							// The cursor is closed before the insert branch, so it is not held
							// open during the insert.
							cursor.close();
						}
						if (!isExist) {
							prepareForInsertion(args.cookie, values, type);
							token = type[0];
							args.result = resolver.insert(args.uri, values);
						}
					} catch (Exception e) {
						if (cursor != null)
							cursor.close();
						// Rewriting arg1 to the exception event and keeping the original event in
						// arg2 routes the reply to onExceptionHandle, because the reply copies
						// msg.arg1 and msg.arg2.
						args.result = e;
						msg.arg1 = EVENT_ARG_EXCEPTION;
						msg.arg2 = EVENT_ARG_CHECK_INSERT_UPDATE;
					}

				}
				break;
			}
			// Insert, update and delete follow the same pattern: the resolver's return value goes
			// into result, and an exception is stored there with arg1/arg2 rewritten as above.
			case EVENT_ARG_INSERT: {
				if (args != null) {
					try {
						args.result = resolver.insert(args.uri, args.values);
					} catch (Exception e) {
						args.result = e;
						msg.arg1 = EVENT_ARG_EXCEPTION;
						msg.arg2 = EVENT_ARG_INSERT;
					}
				}
				break;
			}

			case EVENT_ARG_UPDATE: {
				if (args != null) {
					try {
						args.result = resolver.update(args.uri, args.values,
								args.selection, args.selectionArgs);
					} catch (Exception e) {
						args.result = e;
						msg.arg1 = EVENT_ARG_EXCEPTION;
						msg.arg2 = EVENT_ARG_UPDATE;
					}
				}
				break;
			}
			case EVENT_ARG_DELETE: {
				if (args != null) {
					try {
						args.result = resolver.delete(args.uri, args.selection,
								args.selectionArgs);
					} catch (Exception e) {
						args.result = e;
						msg.arg1 = EVENT_ARG_EXCEPTION;
						msg.arg2 = EVENT_ARG_DELETE;
					}
				}
				break;
			}
			case EVENT_ARG_BATCH: {
				// The batch message carries no WorkerArgs; the queue sends its own reply for each
				// batched operation, which is why the generic reply below skips this event.
				mOperationHandlingQueue.forceProcessingOperations();
				break;
			}
			default:
				break;
			} // switch end

			// send complete msg back to main thread
			if (args != null && event != EVENT_ARG_BATCH) {
				// msg.arg1 is used instead of event, so a rewritten exception event reaches the
				// main handler.
				Message reply = args.handler.obtainMessage(token);
				reply.obj = args;
				reply.arg1 = msg.arg1;
				reply.arg2 = msg.arg2;
				reply.sendToTarget();
			}

		}
	}

	/**
	 * Values of 1 to 8 are arg1 event codes. EVENT_CHECK_INSERT and EVENT_CHECK_UPDATE are arg2
	 * tags set only inside a batch, so setPendingMessageResults knows whether to read a result's
	 * uri or its count.
	 */
	private static final int EVENT_ARG_CHECK_INSERT_UPDATE = 6;
	private static final int EVENT_CHECK_INSERT = 100;
	private static final int EVENT_CHECK_UPDATE = 101;
	private static final int EVENT_ARG_QUERY = 1;
	private static final int EVENT_ARG_INSERT = 2;
	private static final int EVENT_ARG_UPDATE = 3;
	private static final int EVENT_ARG_DELETE = 4;
	private static final int EVENT_ARG_EXCEPTION = 5;
	private static final int EVENT_ARG_BATCH = 7;
	private static final int EVENT_ARG_ADD_TAB_COMPLETE = 8;
	private Handler mWorkerThreadHandler;
	/**
	 * Created once under the class lock, so all instances share a single worker thread, and
	 * requests from them run one at a time in arrival order.
	 */
	private static Looper sLooper = null;
	private OperationQueue mOperationHandlingQueue;
	final WeakReference<ContentResolver> mResolver;
	private boolean mIsNoEditor;
	/**
	 * Set by setNoEditorMode and by a failing batch step. After a failure, only
	 * setNoEditorMode(false) clears it.
	 */
	private boolean mIsMemoryMode;
	
	static final boolean LOCAL_LOGV = false;
	static final String LOG_TAG = "AsyncQueryHandler";

	public AsyncQueryHandler(ContentResolver cr) {
		mResolver = new WeakReference<ContentResolver>(cr);
		synchronized (AsyncQueryHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("AsyncQueryWorker");
				thread.start();
				sLooper = thread.getLooper();
			}
		}
		// createHandler is overridable and is called from the constructor, so an override runs
		// before the subclass's own fields are initialised.
		mWorkerThreadHandler = createHandler(sLooper);
		mOperationHandlingQueue = new OperationQueue();
		// mProcessingRightAway starts false, so check and update requests are held until
		// startProcessingOperations or setToQueueMode(true).
		mIsMemoryMode = false;
	}
	
	private void setMemoryMode(boolean mode)
	{
		mIsMemoryMode = mode;
	}

	public boolean IsProcessingRightAway()
	{
		return mOperationHandlingQueue.IsProcessingRightAway();
	}

	protected void addTabMemoryMode(int token, Object cookie) {
	}

	/**
	 * Only removes requests still waiting on the worker looper with that what. Requests held in
	 * the OperationQueue, requests already running and replies already posted are not affected.
	 */
	public final void cancelOperation(int token) {
		mWorkerThreadHandler.removeMessages(token);
	}

	protected Handler createHandler(Looper looper) {
		return new WorkerHandler(looper);
	}

	public Handler getWorkerThreadHandler() {
		return mWorkerThreadHandler;
	}

	/**
	 * Runs on the constructing thread. The add-tab-complete message carries no WorkerArgs, and its
	 * branch is the only one that does not read args.
	 */
	@Override
	public void handleMessage(Message msg) {
		WorkerArgs args = (WorkerArgs) msg.obj;

		int token = msg.what;
		int event = msg.arg1;

		switch (event) {
		case EVENT_ARG_QUERY:
			onQueryComplete(token, args.cookie, (Cursor) args.result);
			break;

		case EVENT_ARG_INSERT:
			onInsertComplete(token, args.cookie, (Uri) args.result);
			break;

		case EVENT_ARG_UPDATE:
			onUpdateComplete(token, args.cookie, (Integer) args.result);
			break;

		case EVENT_ARG_DELETE:
			onDeleteComplete(token, args.cookie, (Integer) args.result);
			break;
		case EVENT_ARG_EXCEPTION: {
			onExceptionHandle(token, args.cookie, msg.arg2, args.uri,
					args.values, args.selection, args.selectionArgs,
					(Exception) args.result);
			break;
		}
		case EVENT_ARG_CHECK_INSERT_UPDATE: {
			// result can be an Integer count after an update, a Uri after an insert, or null when
			// the type said nothing to update.
			onCheckInsertOrUpdateComplete(token, args.cookie, args.result);
			break;
		}
		case EVENT_ARG_ADD_TAB_COMPLETE: {
			onAddTabComplete();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The base version writes nothing, leaving type[0] at 0 and tag[0] null. Overrides set the
	 * values to update, the reply type and the task_tag of the row.
	 */
	protected void isUpdateRequired(Object cookie, Cursor cursor,
			ContentValues values, int[] type, String[] tag) {
	}

	protected void onAddTabComplete() {
	}

	protected void onCheckInsertOrUpdateComplete(int token, Object cookie,
			Object result) {
	}

	protected void onDeleteComplete(int token, Object cookie, int result) {
	}

	protected void onExceptionHandle(int token, Object cookie, int event,
			Uri uri, ContentValues values, String selection,
			String[] selectionArgs, Exception exception) {
	}

	protected void onInsertComplete(int token, Object cookie, Uri uri) {
	}

	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	}

	protected void onUpdateComplete(int token, Object cookie, int result) {
	}

	/**
	 * The base version leaves values empty and type[0] at 0. Overrides fill the row to insert and
	 * the type used as the reply's what.
	 */
	protected void prepareForInsertion(Object cookie, ContentValues values,
			int[] type) {
	}

	/**
	 * Also turns memory mode on or off, so with it on, queued work goes to the memory hooks rather
	 * than the provider.
	 */
	public void setNoEditorMode(boolean isNoEditor) {
		mIsNoEditor = isNoEditor;
		setMemoryMode(isNoEditor);
	}

	/**
	 * true sends check and update requests straight out; false holds them in the queue.
	 */
	public void setToQueueMode(boolean isProcessing) {
		mOperationHandlingQueue.setToQueueMode(isProcessing);
	}

	/**
	 * There are three paths. When queue mode is off, the message is queued. When it is on in
	 * no-editor mode, the message is not sent; addTabMemoryMode and onAddTabComplete run
	 * synchronously on the caller's thread. Otherwise the message goes to the worker.
	 */
	public final void startCheckInsertOrUpdate(int token, Object cookie,
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String orderBy) {

		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_CHECK_INSERT_UPDATE;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.uri = uri;
		args.projection = projection;
		args.selection = selection;
		args.selectionArgs = selectionArgs;
		args.orderBy = orderBy;
		args.cookie = cookie;
		msg.obj = args;

		if (mOperationHandlingQueue.IsProcessingRightAway())
		{
			if (mIsNoEditor)
			{
				addTabMemoryMode(token, cookie);
				onAddTabComplete();
			}
			else
			{
				mWorkerThreadHandler.sendMessage(msg);
			}
		}
		else
		{
			mOperationHandlingQueue.add(msg);
		}
	}

	/**
	 * Delete and insert ignore queue and memory modes and always go straight to the worker.
	 */
	public final void startDelete(int token, Object cookie, Uri uri,
			String selection, String[] selectionArgs) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_DELETE;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.uri = uri;
		args.cookie = cookie;
		args.selection = selection;
		args.selectionArgs = selectionArgs;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	public final void startInsert(int token, Object cookie, Uri uri,
			ContentValues initialValues) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_INSERT;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.uri = uri;
		args.cookie = cookie;
		args.values = initialValues;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	public void startProcessingOperations() {
		mOperationHandlingQueue.startProcessingOperations();
	}

	public void startQuery(int token, Object cookie, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String orderBy) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_QUERY;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.uri = uri;
		args.projection = projection;
		args.selection = selection;
		args.selectionArgs = selectionArgs;
		args.orderBy = orderBy;
		args.cookie = cookie;
		msg.obj = args;
		
		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Uses the same three-way choice as startCheckInsertOrUpdate, with updateTabMemoryMode as the
	 * in-memory hook.
	 */
	public final void startUpdate(int token, Object cookie, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UPDATE;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.uri = uri;
		args.cookie = cookie;
		args.values = values;
		args.selection = selection;
		args.selectionArgs = selectionArgs;
		msg.obj = args;

		if (mOperationHandlingQueue.IsProcessingRightAway())
		{
			if (mIsNoEditor)
			{
				updateTabMemoryMode(token, args.uri);
				onAddTabComplete();
			}
			else
			{
				mWorkerThreadHandler.sendMessage(msg);
			}			
		}
		else
		{
			mOperationHandlingQueue.add(msg);
		}
	}

	protected void updateTabMemoryMode(int token, Object uri) {
	}

	/**
	 * Pairs a batched provider operation with its message and the token the reply must carry.
	 */
	static final class Operation {
		ContentProviderOperation mOp;
		Message mMsg;
		int mToken;

		public Operation(int token, ContentProviderOperation op, Message msg) {
			mOp = op;
			mMsg = msg;
			mToken = token;
		}
	}

	/**
	 * mOperations is a concurrent queue because add runs on the caller's thread while the drain
	 * may run on the worker. mPendingMessages gets one Operation for each op added to opsList, in
	 * the same order, so result i of applyBatch lines up with the i-th pending entry.
	 */
	class OperationQueue {
		private Queue<Message> mOperations;
		private Queue<Operation> mPendingMessages;
		private boolean mProcessingRightAway;
		private String mAuthority;

		public OperationQueue() {
			mOperations = new ConcurrentLinkedQueue<Message>();
			mPendingMessages = new LinkedList<Operation>();
			mProcessingRightAway = false;
		}

		/**
		 * Scans from the first row, comparing task_tag with taskTag. On a match it returns with
		 * the cursor left on that row, which the hooks and isMinorUpdateRequired then read; an
		 * empty cursor gives false.
		 */
		private boolean checkIsExist(Cursor cursor, String taskTag) {
			cursor.moveToFirst();
			while (cursor.getCount() > 0) {
				if (cursor.getString(
						cursor.getColumnIndexOrThrow("task_tag"))
						.equals(taskTag)) {
					return true;
				}
				if (!cursor.moveToNext())
					break;
			}
			return false;
		}

		/**
		 * Used when a drain switches to memory mode: operations already batched are polled off and
		 * given to the memory hooks instead. For example, two queued updates followed by a failing
		 * third give totalOps 2, so both reach updateTabMemoryMode.
		 */
		private void processUnhandledQueries(int numberOfPendingMessages) {

			for (int index = 0; index < numberOfPendingMessages; index++) {
				Operation operationPair = mPendingMessages.poll();
				Message pendingMsg = operationPair.mMsg;
				WorkerArgs pendingArg = (WorkerArgs) pendingMsg.obj;

				switch (pendingMsg.arg1) {
				case EVENT_ARG_INSERT: {
					break;
				}
				case EVENT_ARG_UPDATE: {
					updateTabMemoryMode(operationPair.mToken, pendingArg.uri);
					break;
				}
				case EVENT_ARG_DELETE: {
					break;
				}
				case EVENT_ARG_CHECK_INSERT_UPDATE: {
					addTabMemoryMode(operationPair.mToken, pendingArg.cookie);
					break;
				}
				default:
					break;
				}
			}
		}

		public boolean IsProcessingRightAway() {
			return mProcessingRightAway;
		}

		public void add(Message msg) {
			mOperations.add(msg);
		}

		/**
		 * Runs on the worker through the batch message, or on the caller's thread in no-editor
		 * mode. The drain reads each held message, builds provider operations from them, and then
		 * makes one applyBatch call or, in memory mode, one completion signal.
		 */
		public void forceProcessingOperations() {
			Message msg = null;
			WorkerArgs args = null;

			final ContentResolver resolver = mResolver.get();
			if (resolver == null || mOperations.isEmpty() == true)
				return;

			int totalOps;

			ArrayList<ContentProviderOperation> opsList = new ArrayList<ContentProviderOperation>();

			Cursor cursor = null;
			// Tags already queued for insertion; the cursor does not see them, so a second check
			// for one of them is dropped rather than inserted twice.
			Set<String> insertedTags = new HashSet<String>();
			totalOps = 0;
			while (mOperations.isEmpty() != true) {
				msg = mOperations.poll();

				args = (WorkerArgs) msg.obj;

				int token = msg.what;
				int event = msg.arg1;

				// Each message overwrites this, so the batch goes to the authority of the last
				// message drained.
				mAuthority = args.uri.getAuthority();

				try {
					switch (event) {
					case EVENT_ARG_INSERT: {
						break;
					}
					case EVENT_ARG_UPDATE: {
						// The uri must carry a taskTag query parameter. For example, with token
						// 1003 and a uri having countText=5, a row whose count_text is "5" makes
						// isMinor false; that update is dropped and gets no reply. While the
						// cursor is still null, which is the case when no check came earlier in
						// this pass, every update is batched.
						if (!mIsMemoryMode) {
							String taskTag = args.uri
									.getQueryParameter("taskTag");
							boolean isMinor = true;

							// an existing row is only updated when a relevant value changed
							if (cursor != null
									&& checkIsExist(cursor, taskTag)) {
								isMinor = isMinorUpdateRequired(token,
										args.uri, args.values, args.selection,
										args.selectionArgs, cursor);
							}

							if (isMinor) {
							msg.arg2 = EVENT_CHECK_UPDATE;

							ContentProviderOperation updateOp = ContentProviderOperation
									.newUpdate(args.uri)
									.withValues(args.values)
									.withSelection(args.selection,
											args.selectionArgs).build();
							Operation operationPair = new Operation(token,
									updateOp, msg);
							mPendingMessages.add(operationPair);
							opsList.add(updateOp);
							totalOps++;
							}
						} else {
							updateTabMemoryMode(token, args.uri);
						}
						break;
					}
					case EVENT_ARG_DELETE: {
						
						break;
					}
					case EVENT_ARG_CHECK_INSERT_UPDATE: {
						int[] type = new int[1];
						String[] tag = new String[1];
						if (!mIsMemoryMode) {
							boolean isExist = false;

							ContentValues values = new ContentValues();

							String taskTag = null;
							if (cursor == null)
								cursor = resolver.query(args.uri, null, null,
										new String[0], null);

							// Takes the text between the first and second single quotes, e.g.
							// "task_tag='abc'" yields abc.
							taskTag = args.selection.split("'")[1];
							if (cursor != null) {
								isExist = checkIsExist(cursor, taskTag);

								if (isExist) {
									isUpdateRequired(args.cookie, cursor,
											values, type, tag);
									token = type[0];
									// type 1008: nothing to update
									if (token != 1008) {
										msg.arg2 = EVENT_CHECK_UPDATE;

										ContentProviderOperation updateOp = ContentProviderOperation
												.newUpdate(args.uri)
												.withValues(values)
												.withSelection(
														"task_tag='" + tag[0]
																+ "'",
														new String[0]).build();
										Operation operationPair = new Operation(
												token, updateOp, msg);
										mPendingMessages.add(operationPair);
										opsList.add(updateOp);
										totalOps++;
									}
								}
							}
							// Besides skipping the insert, a dropped duplicate gets no reply. The
							// set only covers inserts queued in this pass.
							if (false == isExist && insertedTags.add(taskTag)) {
								prepareForInsertion(args.cookie, values, type);
								token = type[0];
								msg.arg2 = EVENT_CHECK_INSERT;

								ContentProviderOperation insertOp = ContentProviderOperation
										.newInsert(args.uri)
										.withValues(values).build();
								Operation operationPair = new Operation(
										token, insertOp, msg);
								mPendingMessages.add(operationPair);
								opsList.add(insertOp);
								totalOps++;
							}
						} else {
							addTabMemoryMode(token, args.cookie);
						}
						break;
					}
					default: {
						break;
					}
					}

				} catch (Exception e) {
					// Any exception switches the rest of this pass to memory mode: batched
					// operations are replayed through the hooks, the failing message goes to its
					// hook, and later messages take the memory branches, so no applyBatch is made.
					setMemoryMode(true);
					if (mPendingMessages.size() > 0) {
						processUnhandledQueries(totalOps);
					}

					switch (event) {
					case EVENT_ARG_INSERT: {
						break;
					}
					case EVENT_ARG_UPDATE: {
						updateTabMemoryMode(token, args.uri);
						break;
					}
					case EVENT_ARG_DELETE: {
						break;
					}
					case EVENT_ARG_CHECK_INSERT_UPDATE: {
						addTabMemoryMode(token, args.cookie);
						break;
					}
					default:
						break;
					}
				}
			}


			if (cursor != null) {
				cursor.close();
			}

			// In memory mode, held messages get no individual replies, only one add-tab-complete
			// signal. In no-editor mode it is called directly on the thread running this drain;
			// otherwise it is posted to the last message's handler.
			if (mIsMemoryMode) {
				if (mIsNoEditor)
					onAddTabComplete();
				else if (args != null) {
					msg = args.handler.obtainMessage(EVENT_ARG_ADD_TAB_COMPLETE);
					msg.arg1 = EVENT_ARG_ADD_TAB_COMPLETE;
					msg.sendToTarget();
				}
			} else {
				try {
					// All operations are applied in one batch, and results come back in opsList
					// order. setPendingMessageResults must run before sendsPendingMessages,
					// because sending polls the entries away.
					ContentProviderResult[] results = resolver.applyBatch(
							mAuthority, opsList);
					setPendingMessageResults(totalOps, results);
					sendsPendingMessages(totalOps);
				} catch (Exception e) {
					if (e instanceof SQLException
							|| e instanceof OperationApplicationException) {
					} else if (e instanceof RemoteException) {

					}
					// On failure the error is logged, and each batched operation still held gets
					// an exception reply.
					Log.e(LOG_TAG, e.getMessage(), e);
					// As in the immediate path, arg1 becomes the exception event and arg2 keeps
					// the event that failed.
					for (Operation failed : mPendingMessages) {
						((WorkerArgs) failed.mMsg.obj).result = e;
						failed.mMsg.arg2 = failed.mMsg.arg1;
						failed.mMsg.arg1 = EVENT_ARG_EXCEPTION;
					}
					// Every entry left in mPendingMessages gets an exception reply.
					sendsPendingMessages(mPendingMessages.size());
				}
			}
		}

		/**
		 * Returns false only for tokens 1003, 1007 and 1004 when the uri's value equals the row's
		 * current value, with null treated as an empty string; any other token gives true. For
		 * 1004, Integer.parseInt throws NumberFormatException if countTextVisible is missing, and
		 * the caller's catch then switches to memory mode.
		 */
		public boolean isMinorUpdateRequired(int token, Uri uri,
				ContentValues values, String selection,
				String[] selectionArgs, Cursor cursor) {
			boolean isMinor = true;
			switch (token) {
			case 1003:
				String countText = uri
						.getQueryParameter("countText");
				String currentText = cursor.getString(cursor
						.getColumnIndexOrThrow("count_text"));
				if (countText == null)
					countText = "";
				if (currentText == null)
					currentText = "";
				if (countText.equals(currentText))
					isMinor = false;
				break;
			case 1007:
				String alternativeName = uri
						.getQueryParameter("alternativeName");
				String currentAlternativeName = cursor
						.getString(cursor
								.getColumnIndexOrThrow("alternative_name"));
				if (alternativeName == null)
					alternativeName = "";
				if (currentAlternativeName == null)
					currentAlternativeName = "";
				if (alternativeName.equals(currentAlternativeName))
					isMinor = false;
				break;
			case 1004:
				String userVisible = uri
						.getQueryParameter("countTextVisible");
				if (Integer.parseInt(userVisible) == cursor
						.getInt(cursor
								.getColumnIndexOrThrow("count_text_visible")))
					isMinor = false;
				break;
			}
			return isMinor;
		}

		/**
		 * Polls the given number of entries, replying with each entry's stored token as what and
		 * with the message's arg1 and arg2.
		 */
		void sendsPendingMessages(int totalPatchOperations) {
			Operation operationPair;

			for (int index = 0; index < totalPatchOperations; index++)

			{
				operationPair = mPendingMessages.poll();
				Message pairSendingMsg = operationPair.mMsg;

				WorkerArgs args = (WorkerArgs) pairSendingMsg.obj;
				final Message reply = args.handler
						.obtainMessage(operationPair.mToken);
				reply.obj = args;
				reply.arg1 = pairSendingMsg.arg1;
				reply.arg2 = pairSendingMsg.arg2;
				reply.sendToTarget();
			}
		}

		/**
		 * Walks the entries without removing them. An entry whose arg2 is EVENT_CHECK_UPDATE,
		 * which plain updates also get, receives the count, and one whose arg2 is
		 * EVENT_CHECK_INSERT receives the uri. For example, ops [update, insert] get
		 * results[0].count and results[1].uri.
		 */
		void setPendingMessageResults(int totalPatchOperations,
				ContentProviderResult[] results) {
			int index = 0;

			for (Operation operationPair : mPendingMessages) {
				if (index == totalPatchOperations) {
					break;
				}

				Message pairUpdateMsg = operationPair.mMsg;

				WorkerArgs args = (WorkerArgs) pairUpdateMsg.obj;
				if (pairUpdateMsg.arg2 == EVENT_CHECK_INSERT) {
					args.result = results[index].uri;
				} else if (pairUpdateMsg.arg2 == EVENT_CHECK_UPDATE) {
					args.result = results[index].count;
				}
				index++;
			}
		}

		public void setToQueueMode(boolean isProcessing) {
			mProcessingRightAway = isProcessing;
		}

		/**
		 * Turns on immediate mode and drains the queue. Normally this posts a batch message, so
		 * the drain runs after requests already waiting on the worker; arg2 holds the queue size
		 * but WorkerHandler does not read it. In no-editor mode the drain runs synchronously here.
		 */
		public void startProcessingOperations() {
			mProcessingRightAway = true;

			if (!mIsNoEditor) {
				final Message batch = mWorkerThreadHandler
						.obtainMessage(EVENT_ARG_BATCH);
				batch.arg1 = EVENT_ARG_BATCH;
				batch.arg2 = mOperations.size();
				mWorkerThreadHandler.sendMessage(batch);
			} else {
				forceProcessingOperations();
			}
		}
	}
}
