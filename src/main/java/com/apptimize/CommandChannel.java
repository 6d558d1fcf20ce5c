/*
 * Connects a realtime transport to the experiment and state managers: handleCommand dispatches
 * incoming packets by their command field, and the send methods build outgoing JSON messages for
 * the transport. Three flags, stopped, disabled and active, decide whether a connection may be
 * made, and start, setActive, setDisabled, stop and resume all check them; a connection is opened
 * only when all three are false. Packets passed to enqueue wait in a ten-slot pending queue until
 * the server's ready command sets the ready flag and flushes them. The constructor registers a
 * data store listener, and attach registers a lifecycle listener on an activity observer.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandChannel {
	static final String logTag = CommandChannel.class.getSimpleName();

	// Obfuscated string table, decoded once at class load
	private static final String[] strings;

	static {
		// All 68 slots are filled once, before any instance exists, so every later lookup by index
		// is a plain array read.
		String[] table = new String[68];
		for (int index = 0; index < table.length; index++) {
			table[index] = decode("");
		}
		strings = table;
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, so the
		// key cycles every five characters; the result is interned.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 27;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 5;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 124;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	final RealtimeClient transport;
	final String instanceId;
	final String appKey;
	final String clientKey;
	private final ExperimentManager experimentManager;
	private final StateManager stateManager;

	ClientEnvironment config;

	/**
	 * Holds packets that enqueue receives before the ready command; flushQueue empties it.
	 */
	private final BoundedQueue<JSONObject> pendingQueue = new BoundedQueue<JSONObject>(10);
	private boolean ready = false;
	// true while the app is idle (ChannelLifecycleListener): the channel stays closed until the foreground
	private boolean active = true;
	private boolean stopped = false;
	private boolean disabled;

	CommandHandler commandHandler;

	public CommandChannel(String appKey, String clientKey, String instanceId,
						  RealtimeClient transport,
						  ExperimentManager experimentManager,
						  StateManager stateManager,
						  ClientEnvironment config,
						  boolean disabled) {
		super();
		this.appKey = appKey;
		this.clientKey = clientKey;
		this.instanceId = instanceId;
		this.transport = transport;
		this.experimentManager = experimentManager;
		this.stateManager = stateManager;
		this.config = config;
		this.disabled = disabled;

		// Registered once per instance, and this channel is handed to the listener.
		experimentManager.addListener(new DataStoreListener(this, null));
		if (ApptimizeLog.remoteEnabled) {
			// Static counter shared by all instances; it grows by one for each channel built while
			// remote logging is enabled.
			tickCount++;
		}
	}

	public synchronized void start() {
		// The flag passed is true only when stopped, disabled and active are all false, the same
		// condition resume uses before connecting.
		transport.setListener(new TransportListener(this, null), !(stopped || disabled || active));
	}

	private synchronized void setReady(boolean ready) {
		this.ready = ready;
	}

	private synchronized boolean getReady() {
		return ready;
	}

	/**
	 * Static hook that lets code outside this class set the ready flag under this channel's lock.
	 */
	static void access$000(CommandChannel channel, boolean ready) {
		channel.setReady(ready);
	}

	public void attach(ActivityObserver eventSource) {
		eventSource.addListener(new ChannelLifecycleListener(this, null));
	};

	public void setCommandHandler(CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	/**
	 * Setting active to true closes the connection at once; setting it to false calls resume,
	 * which connects only if the channel is neither stopped nor disabled.
	 */
	synchronized void setActive(boolean active) {
		this.active = active;
		if (active)
			closeConnection();
		else
			resume();
	}

	public synchronized void setDisabled(boolean disabled) {
		// Repeating the current value does nothing, so the connection is not closed or reopened
		// again.
		if (this.disabled == disabled)
			return;

		this.disabled = disabled;
		if (disabled)
			closeConnection();
		else
			resume();
	}

	public synchronized void stop() {
		// No method here clears stopped, so once stopped, resume always returns early and the
		// channel never reconnects.
		this.stopped = true;
		this.closeConnection();
	}

	private void closeConnection() {
		transport.forceClose();
	}

	private synchronized void resume() {
		if (stopped || disabled)
			return;

		if (active)
			return;
		transport.connect();
	}

	/**
	 * Each command is matched in turn against a table string, and the first match handles the
	 * packet and returns; a packet that matches none is logged and the transport is disconnected.
	 */
	public void handleCommand(final JSONObject commandPacket, final ClientEnvironment env) {
		final String command = commandPacket.optString(strings[27]);

		if (command == null) {
			ApptimizeLog.logError(logTag, strings[49]);
			transport.disconnect();
			return;
		}

		if (command.equals(strings[47])) {
			// The flush runs even when no handler is set, and only the refresh callback is skipped
			// in that case.
			experimentManager.flush();
			if (commandHandler != null) {
				commandHandler.handleRefresh();
			}
			return;
		}
		if (command.equals(strings[55])) {
			logServerMessage(commandPacket);
			return;
		}
		if (command.equals(strings[31])) {
			// rejectCommand always throws UnsupportedOperationException, so this command ends
			// handleCommand with an exception rather than a return.
			rejectCommand(commandPacket);
			return;
		}

		if (command.equals(strings[36])) {
			clearStorage();
			return;
		}

        if (command.equals(strings[48])) {
            return;
        }

		if (command.equals(strings[24])) {
			stateManager.reset();
			return;
		}

		if (command.equals(strings[25])) {
			// Commands that need the handler only log a local warning when none is set, and the
			// connection stays open.
			if (commandHandler == null) {
				ApptimizeLog.logWarningLocal(logTag, strings[38]);
				return;
			}

			commandHandler.handleAction(commandPacket);
			return;
		}

		if (command.equals(strings[28])) {
			if (commandHandler == null) {
				ApptimizeLog.logWarningLocal(logTag, strings[51]);
				return;
			}

			commandHandler.handleMetrics(commandPacket);
			return;
		}

		if (command.equals(strings[35])) {
			if (commandHandler == null) {
				ApptimizeLog.logWarningLocal(logTag, strings[39]);
				return;
			}

			commandHandler.handleToggle(commandPacket);
			return;
		}

		if (command.equals(strings[56])) {
			if (commandHandler == null) {
				ApptimizeLog.logWarningLocal(logTag, strings[37]);
				return;
			}

			commandHandler.handleLiveTest(commandPacket);
			return;
		}

		if (command.equals(strings[45])) {
			if (commandHandler == null) {
				ApptimizeLog.logWarningLocal(logTag, strings[42]);
				return;
			}

			commandHandler.handleUpdate(commandPacket);
			// An update is followed by a refresh, so the handler sees the new data before it
			// refreshes.
			commandHandler.handleRefresh();
			return;
		}

		if (command.equals(strings[23])) {
			// Ready must be set before the flush: flushQueue sends directly, and any enqueue call
			// after this point skips the queue.
			setReady(true);
			RealtimeSync.notifyReady();
			flushQueue();
			return;
		}

		if (command.equals(strings[40])) {
			if (commandHandler == null) {
				ApptimizeLog.logWarningLocal(logTag, strings[43]);
				return;
			}

			commandHandler.handleSettings(commandPacket);
			return;
		}

		if (command.equals(strings[29])) {
			try {
				// Parse or JSON failures are logged and not rethrown, so a bad metadata packet
				// leaves the connection open.
				MetadataUpdate update = MetadataUpdate.parse(commandPacket.getJSONObject(strings[53]), env);
				experimentManager.submitEvents(update.getRequest());
				// The context is built from the manager's current data with the realtime scope and
				// -1 as its last argument.
				sendEntries(update.getEventEntries(), new EvalContext(experimentManager.getEnvironment(),
						experimentManager.getAttributes(), experimentManager.getDefaultAttributes(),
						experimentManager.getFlags(), experimentManager.getSegments(),
						experimentManager.getCategories(), EvalScope.REALTIME, -1));
			} catch (MetadataException e) {
				ApptimizeLog.logError(logTag, strings[30], e);
			} catch (JSONException e) {
				ApptimizeLog.logError(logTag, strings[34], e);
			}
			return;
		}

		if (command.equals(strings[54])) {
			sendKeys();
			return;
		}

		if (command.equals(strings[52])) {
			// A missing field reads as 0 with optInt, so it takes the disconnect branch just like
			// any value other than 8.
			if (commandPacket.optInt(strings[46]) != 8) {
				ApptimizeLog.logInfoRemoteLocal(logTag, strings[41] + commandPacket);
				transport.disconnect();
				return;
			}

			// Only packets whose field equals 8 reach stop, which shuts the channel for good.
			stop();

			String url = "";
			// The transport URL is added to the error message only when it differs from the stored
			// string.
			if (!strings[32].equals(transport.getUrl())) {
				url = strings[33] + transport.getUrl();
			}
			ApptimizeLog.logErrorRemoteLocal(logTag, strings[26] + url + strings[50]);
			return;
		}

		ApptimizeLog.logInfoRemoteLocal(logTag, strings[44] + commandPacket);
		transport.disconnect();
	}

	public boolean isAvailable() {
		return transport.isReady();
	}

	/**
	 * The object is wrapped in an envelope with two fields before sending; sendKeys and
	 * sendVariables skip this wrapper and call the transport directly.
	 */
	public void send(JSONObject object) {
		JSONObject packet = new JSONObject();
		try {
			packet.put(strings[16], strings[17]);
			packet.put(strings[15], object);
			this.transport.send(packet);
		} catch (JSONException e) {
			ApptimizeLog.logWarningRemote(logTag, strings[14], e);
		}
	}

	public void enqueue(JSONObject object) {
		// Once ready, packets bypass the queue; before that they are held rather than sent.
		if (getReady()) {
			send(object);
		}
		else {
			pendingQueue.add(object);
		}
	}

	private void flushQueue() {
		for (final JSONObject object : pendingQueue.drain()) {
			send(object);
		}
	}

	public void logServerMessage(JSONObject object)
    {
        try {
            final String message = object.getString(strings[62]);
            ApptimizeLog.logInfoRemote(logTag, strings[61] + message);
        } catch (JSONException e) {
            ApptimizeLog.logWarningRemote(logTag, strings[63], e);
        }
    }

    private void rejectCommand(JSONObject object)
    {
    	throw new UnsupportedOperationException(strings[18]);
    }

    private void clearStorage()
    {
        this.experimentManager.flush();
    }

	public void trackEvent(String key, EventType type, Map<String, Object> params)
	{
		try {
			final JSONObject packet = new JSONObject();
			packet.put(strings[0], strings[2]);
			packet.put(strings[1], key);
			packet.put(strings[3], type.name());
			// The params map is converted into a nested JSON object; the packet goes out straight
			// away without waiting for ready.
			packet.put(strings[5], new JSONObject(params));
			send(packet);
		} catch (JSONException e) {
			ApptimizeLog.logError(logTag, strings[4]);
		}
	}

	public void sendTag(String name) {
		try {
			final JSONObject packet = new JSONObject();
			packet.put(strings[58], strings[60]);
			packet.put(strings[59], name);
			// Tags go through enqueue, so tags sent before ready are held and delivered by the
			// flush.
			enqueue(packet);
		} catch (JSONException e) {
			ApptimizeLog.logError(logTag, strings[57]);
		}
	}

	static public int tickCount = 0;

    public void sendTimestamp(long timeMs)
    {
        try {
            final JSONObject packet = new JSONObject();
            packet.put(strings[66], strings[64]);
            packet.put(strings[65], timeMs);
            // Like tags, timestamps wait in the pending queue until the ready command arrives.
            enqueue(packet);
        } catch (JSONException e) {
            ApptimizeLog.logError(logTag, strings[67]);
        }
    }

	public void sendEntries(List<EventEntry> entries, EvalContext evaluationContext) {
		try {
			final JSONObject packet = new JSONObject();
			packet.put(strings[6], strings[9]);
			final JSONArray evtDefArray = new JSONArray();
			for (EventEntry entry : entries) {
				Long id = entry.getId();
				// Entries with a null id are skipped, so the array can be shorter than the list,
				// or empty.
				if (id != null) {
					evtDefArray.put(new EventEntryJson(this, id, entry, evaluationContext));
				}
			}
			packet.put(strings[8], evtDefArray);
			send(packet);
		} catch (JSONException e) {
			ApptimizeLog.logError(logTag, strings[7]);
		}
	}

	private void sendKeys() {
		try {
			final JSONObject packet = new JSONObject();
			packet.put(strings[22], strings[21]);
			final JSONArray keysArray = new JSONArray();
			// Only the key names of the current scope's attributes are sent, not their values.
			for (String key : experimentManager.getAttributesFor(AttributeScope.current()).keySet()) {
				keysArray.put(key);
			}
			packet.put(strings[20], keysArray);
			transport.send(packet);
		} catch (JSONException e) {
			ApptimizeLog.logError(logTag, strings[19]);
		}
	}

	public void sendVariables() {
		try {
			final JSONObject packet = new JSONObject();
			packet.put(strings[11], strings[12]);
			final JSONArray variablesArray = new JSONArray();
			// Every registered variable in every list is sent with its name and default value.
			for (List<ApptimizeVar> listOfVariables : VariableRegistry.getAll().values()) {
				for (ApptimizeVar var : listOfVariables) {
					final String name = VariableAccess.getName(var);
					final Object value = VariableAccess.getDefaultValue(var);
					variablesArray.put(new VariableJson(this, var, name, value));
				}
			}
			packet.put(strings[10], variablesArray);
			transport.send(packet);
		} catch (JSONException e) {
			ApptimizeLog.logError(logTag, strings[13]);
		}
	}
}
