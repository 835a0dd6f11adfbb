package com.solritix.gtok;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.activity.PreferencesMenuActivity;
import com.brivaria.gochat.connection.AuthenticationFailedException;
import com.brivaria.gochat.connection.FileTransfer;
import com.brivaria.gochat.connection.GtokChat;
import com.brivaria.gochat.connection.GtokConnection;
import com.brivaria.gochat.connection.GtokConnectionException;
import com.brivaria.gochat.connection.GtokRoster;
import com.brivaria.gochat.connection.IncorrectPasswordException;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.contact.PersonInfo;
import com.brivaria.gochat.message.RawMessageSet;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.hockeyapp.android.internal.ExceptionHandler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack XMPP connection that also acts as the IQ provider for own-message packets, so parseIQ
 * receives copies of messages sent from the user's account.
 */
public class GoChatFBConnection extends XMPPConnection implements
		GtokConnection, IQProvider {

	private static final String ADMIN_JID_1 = "chat.facebook.com";
	private static final String ADMIN_JID_2 = "facebook.com";

	/**
	 * Namespace para recibir mensajes
	 */
	private static final String MESSAGES_NAMESPACE = "http://www.facebook.com/xmpp/messages";
	/**
	 * Tag para identificar mensajes enviados por el propio usuario
	 */
	private static final String OWN_MESSAGE = "own-message";
	/**
	 * Tag TO
	 */
	private static final String IQ_ATTR_TO = "to";
	/**
	 * Tag SELF
	 */
	private static final String IQ_ATTR_SELF = "self";
	/**
	 * Tag BODY
	 */
	private static final String IQ_TAG_BODY = "body";

	/**
	 * Atomic boolean que indica si está sincronizando el inbox, para que no sincronizen
	 * varios mensajes de forma concurrente
	 */
	private static AtomicBoolean sIsInboxSyncing = new AtomicBoolean(false);

	/**
	 * Boolean que indica si se ha recibido la lista de contactos
	 */
	private AtomicBoolean mIsRosterReceived;

	/**
	 * Gate for packet processing. Handlers and parseIQ block on this monitor until
	 * startReceivingPackets sets it, and a disconnect wakes them with false so they drop the
	 * packet.
	 */
	private AtomicBoolean mReceivePackets = new AtomicBoolean(false);

	/**
	 * Veces que ha fallado la autenticación SASL
	 */
	private int mNumFacebookPlatformFails = 0;

	/**
	 * Writer para enviar keep alives
	 */
	private OutputStreamWriter mWriter = null;

	/**
	 * Indica si la conexión se ha inicializado o no.
	 */
	private boolean mIsInit = false;

	/**
	 * Creates a new connection with the given configuration.
	 * 
	 * @param config
	 *            the connection configuration.
	 * @param loadContactList
	 *            if false, the contact list is treated as already received
	 */
	public GoChatFBConnection(ConnectionConfiguration config,
			boolean loadContactList) {
		super(config);
		// When the contact list is not loaded, incoming packets are processed at once instead of
		// being deferred until a RosterPacket arrives.
		mIsRosterReceived = new AtomicBoolean(!loadContactList);
	}

	/**
	 * Indica que se ha inicializado
	 */
	@Override
	public void setInit() {
		mIsInit = true;
	}

	/**
	 * Indica si se ha inicializado
	 */
	@Override
	public boolean isInit() {
		return mIsInit;
	}

	/**
	 * Logins on the chat server
	 * 
	 * @throws GtokConnectionException
	 *             si ha habido algún error de conexión
	 * @throws IllegalStateException
	 *             si la librería ejecutó código que da este error
	 * @throws AuthenticationFailedException
	 *             si el error fue de autenticación
	 */
	@Override
	public void loginChat(String uid, String token)
			throws GtokConnectionException, IllegalStateException,
			IncorrectPasswordException, AuthenticationFailedException {
		try {
			login(uid, token, "Go!Chat for Facebook");
			addIQProvider();

			// The uid is only resolved through the Graph API when the application is not yet
			// authenticated. A missing uid, an empty one or "unknown_uid" counts as unknown.
			if (!GtokApplication.getInstance().authenticated) {
				try {

					GoChatFBApplication app = GoChatFBApplication
							.getInstance_2();

					if ((uid == null) || (uid.length() == 0)
							|| (uid.equals("unknown_uid"))) {
						JSONObject json = new JSONObject(
								GraphAPITools.getMe());
						uid = json.getString("id");

						uid = "-" + uid + "@chat.facebook.com";
						saveUserId(uid);
						app.uid = uid;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// If the Graph lookup failed or was skipped, the uid falls back to the bare JID that
			// the server assigned at login.
			if ((uid == null) || (uid.length() == 0)
					|| (uid.equals("unknown_uid"))) {
				setUserId();
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			// The first two SASL failures, with the counter at 0 and then 1, only raise
			// GtokConnectionException. The third raises AuthenticationFailedException so the
			// caller can request a new key. The counter is reset on success and on disconnect.
			if (e.getMessage().contains("SASL authentication failed")) {
				if (mNumFacebookPlatformFails > 1) {
					Log.d("Go!Chat",
							"Auth failed, requesting another key");
					throw new AuthenticationFailedException();
				} else {
					mNumFacebookPlatformFails++;
				}
			}
			throw new GtokConnectionException();
		}
		// After a successful login any thread in waitForInboxSync is released, and the sync flag
		// is cleared.
		synchronized (sIsInboxSyncing) {
			sIsInboxSyncing.set(false);
			sIsInboxSyncing.notifyAll();
		}
		mNumFacebookPlatformFails = 0;
		// The writer wraps the socket that login has just used, so it must be created after login.
		// Otherwise keep-alives would be written to no stream.
		setWriter();
		
		SentMessagesHandler.getInstance().setConnection(this);
	}

	private void setUserId() {
		GtokApplication app = GtokApplication.getInstance();
		String id = getUser();
		int index = id.indexOf('/');
		// Strips the resource from the JID, so "a@b/res" becomes "a@b". An index of 0 is not
		// treated as a slash, and the whole id is kept.
		if (index > 0) {
			app.uid = id.substring(0, index);
		} else {
			app.uid = id;
		}
		saveUserId(app.uid);
	}
	
	private void saveUserId(String uid) {
		SharedPreferences prefs = GtokApplication.getInstance().getSharedPreferences(
				PreferencesMenuActivity.PREFERENCES, 0);
		// The uid is persisted only while "remember_login" is on, and the preference defaults to
		// on.
		if (prefs.getBoolean("remember_login", true)) {
			prefs.edit().putString("last_session_uid", uid)
						.commit();
		}
	}

	/**
	 * Connects to the server
	 * 
	 * @throws GtokConnectionException
	 *             si ha habido algún error de conexión
	 * @throws IllegalStateException
	 *             si la librería ejecutó código que da este error
	 */
	@Override
	public void connectChat() throws GtokConnectionException,
			IllegalStateException {
		try {
			connect();
		} catch (XMPPException e) {
			e.printStackTrace();
			throw new GtokConnectionException();
		}
	}

	/**
	 * Disconnects from the server
	 * 
	 * @throws GtokConnectionException
	 *             si ha habido algún error de conexión
	 * @throws IllegalStateException
	 *             si la librería ejecutó código que da este error
	 */
	@Override
	public void disconnectChat(boolean shouldLogout) throws GtokConnectionException,
			IllegalStateException {
		// Dejar de recibir paquetes
		synchronized (mReceivePackets) {
			// Threads blocked in the packet handlers or in parseIQ see false when they wake, so
			// they discard their packet instead of processing it.
			mReceivePackets.set(false);
			mReceivePackets.notifyAll();
		}

		// Resetear contador de fallos de autenticación
		mNumFacebookPlatformFails = 0;

		// The writer is closed before the connection so that no keep-alive is written to a socket
		// being torn down. IllegalStateException is rethrown unchanged, and every other exception
		// becomes GtokConnectionException.
		try {
			closeWriter();
			disconnect();
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GtokConnectionException();
		}
	}

	/**
	 * Returns a boolean indicating whether or not the connection to the server
	 * is alive.
	 * 
	 * @return true if connected, otherwise false.
	 */
	@Override
	public boolean isConnectedChat() {
		return isConnected();
	}

	/**
	 * Returns a boolean indicating whether or not the user has been
	 * authenticated through the login process.
	 * 
	 * @return true if authenticated, otherwise false.
	 */
	@Override
	public boolean isAuthenticatedChat() {
		return isAuthenticated();
	}

	/**
	 * Sets the new state for the chat for the current user
	 * 
	 * @param newState
	 *            the new state of the user
	 */
	@Override
	public void setState(int newState) throws GtokConnectionException {
		Presence presence;
		// The app's state codes are 1 for away, which is still sent as available, and 5 for
		// unavailable. Any other value is sent as plain available. getPresence maps incoming
		// presences back to these codes, using 0 for available.
		if (newState == 1) {
			presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.away);
		} else if (newState == 5) {
			presence = new Presence(Presence.Type.unavailable);
		} else {
			presence = new Presence(Presence.Type.available);
		}
		try {
			sendPacket(presence);
		} catch (IllegalStateException e) {
			throw new GtokConnectionException();
		}
	}

	/**
	 * Not supported on this connection; does nothing.
	 * 
	 * @param newStatus
	 *            the new status of the user
	 */
	@Override
	public void setStatus(String newStatus) {
	}

	/**
	 * Not supported on this connection.
	 * 
	 * @return always null.
	 */
	@Override
	public String getStatus() {
		return null;
	}

	/**
	 * Returns the current roster for the user logged in.
	 * 
	 * @return the roster of the user.
	 */
	@Override
	public GtokRoster getRosterChat() {
		return new GoChatFBRoster(getRoster());
	}

	/**
	 * Sets some listeners ready for getting the roster starting at the moment,
	 * getting incoming messages, etc.
	 */
	@Override
	public void setConnectionListeners() {
		// Connection Listener
		addConnectionListener(new ConnectionListener() {
			@Override
			public void reconnectionSuccessful() {
			}

			@Override
			public void reconnectionFailed(Exception arg0) {
			}

			@Override
			public void reconnectingIn(int seconds) {
			}

			@Override
			public void connectionClosedOnError(Exception exception) {
				GtokApplication application = GtokApplication.getInstance();
				application.notifyConnectionError(true);
			}

			@Override
			public void connectionClosed() {
			}
		});
		// Packet Listeners
		addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packetReceived) {
				try {
					// Paquete que recibe el mensaje
					if (packetReceived instanceof Message) {
						final String from = packetReceived.getFrom();
						// Ignorar paquetes del propio servidor
						if ((from != null)
								&& !from.equals(ADMIN_JID_1)
								&& !from.equals(ADMIN_JID_2)) {
							// If the roster has not arrived yet, the packet is handed to the
							// worker thread, where it waits up to 60 s. Checking the flag under
							// the same monitor that the RosterPacket branch notifies means no
							// roster notification is missed between the check and the wait.
							synchronized (mIsRosterReceived) {
								if (mIsRosterReceived.get()) {
									processMessagePacket(packetReceived);
								} else {
									waitRosterProcessMessagePacket(packetReceived);
								}
							}
						}
						// Paquete de presencia
					} else if (packetReceived instanceof Presence) {
						String from = packetReceived.getFrom();
						if ((from != null)
								&& !from.equals(ADMIN_JID_1)
								&& !from.equals(ADMIN_JID_2)) {
							synchronized (mIsRosterReceived) {
								if (mIsRosterReceived.get()) {
									processPresencePacket(packetReceived);
								} else {
									waitRosterProcessPresencePacket(packetReceived);
								}
							}
						}
						// Paqute que recibe lista de contactos
					} else if (packetReceived instanceof RosterPacket) {
						// The first RosterPacket releases every deferred packet waiting on this
						// monitor.
						synchronized (mIsRosterReceived) {
							if (!mIsRosterReceived.get()) {
								mIsRosterReceived.set(true);
								mIsRosterReceived.notifyAll();
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, new PacketFilter() {
			@Override
			public boolean accept(Packet arg0) {
				return true;
			}
		});
	}

	/**
	 * Method to obtain a new chat with the receiver with the given id
	 * 
	 * @param id
	 *            the id of the receiver of the chat
	 */
	@Override
	public GtokChat getNewChat(String id) {
		return new GoChatFBChat(id, this);
	}

	/**
	 * Method to obtain the personal information of the given receiver id
	 * 
	 * @param id
	 *            the id of the contact
	 * @throws GtokConnectionException
	 *             if the vCard could not be loaded
	 */
	@Override
	public PersonInfo getPersonInfo(String id) throws GtokConnectionException {
		VCard card = loadVCard(id);
		if (card == null) {
			throw new GtokConnectionException();
		} else {
			return new PersonInfo(card.getAvatar(), card.getAvatarHash(),
					card.getField("FN"),
					null);
		}
	}

	/**
	 * Loads the vcard from the given id. If id is null, loads the user's own
	 * vcard
	 * 
	 * @param id
	 *            the id of the contact
	 */
	private VCard loadVCard(String id) {
		// Re-registers the vCard provider on each call so that the load can parse the reply.
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
				new VCardProvider());
		VCard vCard = new VCard();
		try {
			if (id == null) {
				vCard.load(this);
			} else {
				vCard.load(this, id);
			}
		} catch (XMPPException ex) {
			vCard = null;
		} catch (IllegalArgumentException ex) {
			vCard = null;
		} catch (IllegalStateException ex) {
			vCard = null;
		}
		return vCard;
	}

	private int getPresence(Presence presence) {
		if (presence.getType() == Presence.Type.unavailable) {
			return 5;
		} else if (presence.getMode() == Presence.Mode.away) {
			return 1;
		}
		return 0;
	}

	private String getHash(Presence presence) {
		String xml = presence.toXML();
		int inicioPhoto = xml.indexOf("<photo>");
		int finPhoto = xml.indexOf("</photo>");
		String hashAvatar = null;
		// The avatar hash is taken as the raw text between the first <photo> and </photo> in the
		// serialized presence. It is null when either tag is missing or the tags are out of order.
		// The offset 7 is the length of "<photo>".
		if ((inicioPhoto == -1) || (finPhoto == -1) || (inicioPhoto > finPhoto)) {
			hashAvatar = null;
		} else {
			hashAvatar = xml.substring(inicioPhoto + 7, finPhoto);
		}
		return hashAvatar;
	}

	/**
	 * Method to get the name of another contact
	 * 
	 * @param id
	 *            of the contact
	 */
	@Override
	public String getName(String id) {
		VCard card = loadVCard(id);
		return (card == null) ? "" : card.getField("FN");
	}

	/**
	 * Method to check equality of two hashes. The hashes must be obtained from
	 * the current chat
	 * 
	 * @param hash1
	 *            the first hash to compare
	 * @param hash2
	 *            the second hash to compare
	 */
	@Override
	public boolean hashEquals(String hash1, String hash2) {
		// Throws NullPointerException if hash1 is null.
		return hash1.equals(hash2);
	}

	/**
	 * Not supported on this connection; does nothing.
	 * 
	 * @param id
	 *            the id of the contact
	 */
	@Override
	public void acceptFriendRequest(String id) {
	}

	/**
	 * Not supported on this connection; does nothing.
	 * 
	 * @param id
	 *            the id of the contact
	 */
	@Override
	public void denyFriendRequest(String id) {
	}

	/**
	 * Not supported on this connection; does nothing.
	 * 
	 * @param id
	 *            the id of the contact
	 */
	@Override
	public void blockFriend(String id, boolean blocked) {
	}

	/**
	 * Indica que comience a recibir paquetes que se han almacenado mientras
	 * tanto.
	 */
	@Override
	public void startReceivingPackets() {
		synchronized (mReceivePackets) {
			mReceivePackets.set(true);
			mReceivePackets.notifyAll();
		}
	}
	
	@Override
	public void sendFriendRequest(String id) {
	}

	@Override
	public boolean supportsAddFriendRequest() {
		return false;
	}

	@Override
	public boolean supportsChangeName() {
		return false;
	}

	@Override
	public boolean supportsChangeStatus() {
		return false;
	}

	@Override
	public boolean supportsChangeAvatar() {
		return false;
	}

	@Override
	public void setAvatar(Bitmap avatar) {

	}

	@Override
	public boolean supportsChangeState() {
		return false;
	}

	@Override
	public String setName(String newName) {
		return null;
	}

	@Override
	public ArrayList<Integer> getSupportedStates() {
		return null;
	}

	@Override
	public void acceptFileTransfer(Long id) {

	}

	@Override
	public void denyFileTransfer(Long id) {

	}

	@Override
	public FileTransfer getFileTransferState(Long id) {
		return null;
	}

	@Override
	public Long sendFileTransferRequest(String idReceiver, String path) {
		return null;
	}

	@Override
	public boolean supportsFileTransfer() {
		return false;
	}

	@Override
	public boolean supportsRemoveContact() {
		return false;
	}

	@Override
	public void removeContact(String id) {

	}

	@Override
	public boolean supportsRenameGroups() {
		return false;
	}

	@Override
	public void renameGroup(String oldName, String newName,
			ArrayList<Person> affectedContacts) {

	}

	@Override
	public boolean isGroupStringAllowed(String groupName) {
		return false;
	}

	@Override
	public boolean supportsBigAvatars() {
		return false;
	}

	@Override
	public byte[] getBigAvatar(String id) {
		return null;
	}

	@Override
	public String getEmail(String id) {
		return null;
	}

	@Override
	public boolean supportsGroupChat() {
		return false;
	}

	@Override
	public boolean supportsAlternativeAvatarSource() {
		return true;
	}

	@Override
	public Bitmap getAlternativeAvatar(String id) {
		Bitmap bitmap = null;
		try {
			bitmap = GraphAPITools.downloadAvatar(id);
		} catch (FileNotFoundException e) {
			// Do Nothing
		}
		return bitmap;
	}

	/**
	 * Procesa un paquete de datos y se lo da a la aplicación
	 * 
	 * @param packet
	 *            paquete con el mensaje
	 */
	private void processMessagePacket(Packet packet) {
		// The wake lock is held while the packet waits and while it is processed. It is released
		// on every path, including the early return.
		GtokApplication.acquireConnectionWakeLock();
		try {
			// Esperar a que se active para comenzar a recibir y
			// procesar paquetes
			try {
				synchronized (mReceivePackets) {
					// A single wait with no loop, so a spurious wakeup proceeds only if the flag
					// is true. Otherwise the packet is dropped.
					if (!mReceivePackets.get()) {
						try {
							mReceivePackets.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!mReceivePackets.get()) {
							GtokApplication.releaseConnectionWakeLock();
							return;
						}
					}
				}
			} catch (Throwable th) {
			}

			Message message = (Message) packet;
			String body = message.getBody();
			int typeMessage = 0;
			// A message without a body is a notification. It becomes type 1 if its XML contains
			// "composing" and type 2 otherwise. A message with a body is type 0.
			if (body == null) {
				String xml = packet.toXML();
				typeMessage = (xml.contains("composing")) ? 1
						: 2;
			}
			GtokApplication.getInstance().notifyNewMessage(message.getFrom(),
					body, typeMessage, null);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		GtokApplication.releaseConnectionWakeLock();
	}

	/**
	 * Procesa un paquete de presencia y se lo da a la aplicación
	 * 
	 * @param packet
	 *            paquete con el mensaje
	 */
	private void processPresencePacket(Packet packet) {
		GtokApplication.acquireConnectionWakeLock();
		try {
			// Esperar a que se active para comenzar a recibir y
			// procesar paquetes
			try {
				synchronized (mReceivePackets) {
					if (!mReceivePackets.get()) {
						try {
							mReceivePackets.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (!mReceivePackets.get()) {
							GtokApplication.releaseConnectionWakeLock();
							return;
						}
					}
				}
			} catch (Throwable th) {
			}

			Presence presence = (Presence) packet;
			final int newPresence = getPresence(presence);
			String avatarHash = getHash(presence);
			GtokApplication.getInstance().notifyPresenceChanged(
					presence.getFrom(), newPresence, null, avatarHash,
					null);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		GtokApplication.releaseConnectionWakeLock();
	}

	/**
	 * Espera en el hilo de trabajo a que llegue la lista de contactos
	 * (como máximo 1 min) antes de procesar el mensaje
	 */
	private void waitRosterProcessMessagePacket(final Packet packet) {
		GtokApplication
				.getProcessPacketsWorkerThreadInstance()
				.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mIsRosterReceived) {
							if (!mIsRosterReceived.get()) {
								try {
									// Waits at most 60 s for the roster and then processes the
									// packet anyway, whether or not the roster arrived.
									mIsRosterReceived.wait(60000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						processMessagePacket(packet);
					}
				});
	}

	/**
	 * Espera en el hilo de trabajo a que llegue la lista de contactos
	 * (como máximo 1 min) antes de procesar el paquete de presencia
	 */
	private void waitRosterProcessPresencePacket(final Packet packet) {
		GtokApplication
				.getProcessPacketsWorkerThreadInstance()
				.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mIsRosterReceived) {
							if (!mIsRosterReceived.get()) {
								try {
									mIsRosterReceived.wait(60000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						processPresencePacket(packet);
					}
				});
	}

	/**
	 * Método que añade el IQProvider para leer los mensajes enviados por el
	 * propio usuario
	 */
	private void addIQProvider() {
		// Remove old ones
		ProviderManager.getInstance().removeIQProvider(OWN_MESSAGE,
				MESSAGES_NAMESPACE);
		// Add IQProvider
		ProviderManager.getInstance().addIQProvider(OWN_MESSAGE,
				MESSAGES_NAMESPACE, this);
	}

	/**
	 * Lee los paquetes own-message con mensajes enviados por el propio usuario
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Runs on the packet reader, so it blocks parsing of the stream until reception is
		// enabled.
		synchronized (mReceivePackets) {
			if (!mReceivePackets.get()) {
				try {
					mReceivePackets.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!mReceivePackets.get()) {
					GtokApplication.releaseConnectionWakeLock();
					return null;
				}
			}
		}
		int eventType = parser.getEventType();
		String destination = null;
		boolean isFromOwn = true;
		String body = null;
		// Reads until the first END_TAG, whether it is the body's or own-message's. That parsing
		// shape is what this loop supports.
		while ((eventType != XmlPullParser.END_DOCUMENT)
				&& (eventType != XmlPullParser.END_TAG)) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase(IQ_TAG_BODY)) {
					body = parser.nextText();
				} else if (parser.getName().equals(OWN_MESSAGE)) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals(IQ_ATTR_TO)) {
							destination = parser.getAttributeValue(i);
						} else if (parser.getAttributeName(i).equals(
								IQ_ATTR_SELF)) {
							// A missing "self" attribute leaves isFromOwn true, so the message is
							// treated as a confirmation of a message this client sent.
							isFromOwn = Boolean
									.parseBoolean(parser.getAttributeValue(i));
						}
					}
				}
			}
			eventType = parser.next();
		}
		// A message sent from another client of the same account (self="false") is shown as type
		// 3. A message this client sent is reported to SentMessagesHandler as confirmed. Returning
		// null means no IQ is delivered to other listeners.
		if ((destination != null) && !isFromOwn && (body != null)) {
			GtokApplication.getInstance().notifyNewMessage(destination, body,
					3, null);
			SentMessagesHandler.getInstance().notifyOwnMessageNotSelf(destination);
			
		} else if ((destination != null) && (body != null) && isFromOwn) {
			SentMessagesHandler.getInstance().notifyMessageConfirmation(destination, body);
		}
		return null;
	}

	/**
	 * Establece el nuevo writer para enviar datos a través de la conexión
	 */
	private void setWriter() {
		try {
			java.lang.reflect.Field socket = XMPPConnection.class.getDeclaredField("socket");
			socket.setAccessible(true);
			mWriter = new OutputStreamWriter(((java.net.Socket) socket.get(this)).getOutputStream(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ReflectiveOperationException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Cierra el writer
	 */
	private void closeWriter() {
		try {
			if (mWriter != null) {
				mWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envía un espacio mediante el writer para enviar un keep alive
	 */
	@Override
	public void sendKeepAlive() throws GtokConnectionException {
		if (mWriter != null) {
			try {
				// A single space between stanzas is allowed whitespace in XMPP and keeps the
				// socket alive. Write errors are only logged.
				mWriter.write(32); // sends a space character
				mWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean supportsInstantAvatarChangeNotification() { return false; }

	@Override
	public boolean supportsSendBuzz() {
		return false;
	}
	
	/**
	 * Método que obtiene los últimos mensajes del contacto
	 * 
	 * @param id id del contacto
	 * @return conjuntos de mensajes
	 */
	@Override
	public ArrayList<RawMessageSet> getInitialMessages(String id) {
		// -1 is passed as the date, which is a different call from a real timestamp in
		// getMessagesSince.
		return GraphAPITools.getLastMessages(id, -1);
	}

	/**
	 * Método que obtiene todos los mensajes enviados desde una fecha en adelante
	 * 
	 * @param id id del contacto
	 * @param date fecha desde a partir de la que se empiezan a obtener los mensajes
	 * @return conjuntos de mensajes, o null si hubo un error
	 */
	@Override
	public ArrayList<RawMessageSet> getMessagesSince(String id, long date) {
		// Holding the monitor for the whole fetch serializes concurrent syncs. The finally block
		// always clears the flag and wakes waiters, even when the fetch fails and null is
		// returned.
		synchronized (sIsInboxSyncing) {
			sIsInboxSyncing.set(true);
			try {
				ArrayList<RawMessageSet> rawMessages = GraphAPITools.getLastMessages(id, date);
				SentMessagesHandler.getInstance().notifyInboxReceived(rawMessages);
				return rawMessages;
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionHandler.saveException(e, null);
				return null;
			} finally {
				sIsInboxSyncing.set(false);
				sIsInboxSyncing.notifyAll();
			}
		}
	}
	
	/**
	 * Bloquea el hilo que llama a este método hasta que se termina
	 * de sincronizar el inbox. Tiene un timeout de 20 seg
	 */
	public static void waitForInboxSync() {
		// Waits at most 20 s, and returns at once if no sync is running.
		synchronized (sIsInboxSyncing) {
			if (sIsInboxSyncing.get()) {
				try {
					sIsInboxSyncing.wait(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
