/*
 * Tests the Partys plugin's backend half on the Lobby server by driving a Session. Before each
 * test, four players join and Alice forms a party with Bob and Carol, while Gus stays without one.
 * The tests then read the plugin's fields and call its methods by reflection through Session.field
 * and Session.call, type more lines into the session and send raw requests on the BungeeCord
 * plugin channel. Each test has its own temporary folder and session, and the session is closed
 * afterwards.
 */
package me.gamer.party;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backend half of the Partys jar on Lobby and Creative, its copy of the
 * parties, the damage it cancels, the calls other backend plugins make on it and the proxy's answers.
 */
class BackendTest {
	@TempDir
	Path folder;
	Session session;
	JavaPlugin lobby;

	@BeforeEach
	void start() throws Exception {
		session = new Session(folder);
		// The Partys plugin instance running on Lobby; the tests call its methods and read its
		// fields directly.
		lobby = session.network.plugin("Lobby", "Partys");
		// Alice invites both players in one command and each accepts, so the party has three
		// members. Gus is kept out of it to serve as the partyless case.
		session.type("join Alice", "join Bob", "join Carol", "join Gus", "Alice /party Bob Carol", "Bob /party accept Alice",
				"Carol /party accept Alice");
	}

	@AfterEach
	void stop() throws Exception {
		session.close();
	}

	private Player player(String name) {
		// The proxy's player object also implements the backend Player interface, so the cast on
		// the proxy's lookup succeeds.
		return (Player) session.network.proxy().getPlayer(name);
	}

	@Test
	void theBackendKeepsACopyOfTheParties() throws Exception {
		// The leader is looked up as lowercase "alice" and still found, so the lookup ignores
		// case; partyExists with "ALICE" below relies on the same rule.
		Object party = Session.call(lobby, "getPartyByLeader", "alice");
		assertEquals("Alice", Session.field(party, "partyLeader"));
		assertEquals(Session.id("Alice"), Session.field(party, "partyLeaderUUID"));
		// The members are copied into a HashMap so the equality check compares entries only,
		// whatever map type the plugin uses.
		assertEquals(Map.of(Session.id("Alice"), "Alice", Session.id("Bob"), "Bob", Session.id("Carol"), "Carol"),
				new HashMap<>((Map<?, ?>) Session.field(party, "players")));
		Map<?, ?> members = (Map<?, ?>) Session.field(lobby, "playerParty");
		// The per-player index must point at the very same party object, not at a copy.
		assertSame(party, members.get(Session.id("Bob")));

		session.type("Bob /party leave");
		assertFalse(members.containsKey(Session.id("Bob")), "RemoveFromParty");
		assertFalse(((Map<?, ?>) Session.field(party, "players")).containsKey(Session.id("Bob")));
		session.type("Alice /party pvp");
		assertEquals(Boolean.TRUE, Session.field(party, "pvp"), "EnablePartyPVP");
		session.type("quit Carol");
		assertFalse(members.containsKey(Session.id("Carol")), "a quitting player is dropped");
		// A RemoveFromParty request is sent straight to the plugin for Gus, who has no party on
		// this backend; the test expects no failure and no entry.
		Session.call(lobby, "onPluginMessageReceived", "BungeeCord", player("Gus"), request("RemoveFromParty", "Gus"));
		assertFalse(members.containsKey(Session.id("Gus")), "RemoveFromParty for a player with no party here");
	}

	@Test
	void membersCannotHurtEachOtherWhilePvpIsOff() {
		session.type("Gus /party create");
		// Alice gets a warning, and the hit is cancelled. The loop then checks that each
		// projectile kind is treated the same way.
		assertEquals("Alice: You cannot hit the members of your party.\nAlice hits Bob: cancelled.\n", session.type("hit Alice Bob"));
		for (String projectile : new String[] { "arrow", "snowball", "egg", "potion", "pearl", "hook" })
			assertTrue(session.type("hit Bob Carol " + projectile).contains("Bob hits Carol with " + projectile + ": cancelled."), projectile);
		// Hits land on a player from another party and on oneself.
		assertEquals("Gus hits Bob: it lands.\n", session.type("hit Gus Bob"), "another party");
		assertEquals("Bob hits Bob: it lands.\n", session.type("hit Bob Bob"));
		// Bob goes offline before pvp is switched on. Disbanding with him offline must leave
		// session.logged empty.
		session.type("quit Bob", "Alice /party pvp");
		assertEquals("Alice hits Carol with arrow: it lands.\n", session.type("hit Alice Carol arrow"), "a member is offline");
		session.type("Alice /party disband");
		assertEquals(List.of(), session.logged, "disband with a member offline");
	}

	@Test
	void pvpAffectorOffLetsEveryHitLand() throws Exception {
		session.close();
		// The default session is replaced by one in a subfolder, with a Lobby config that sets
		// pvpAffector to false, so hits between party members are not cancelled.
		session = new Session(folder.resolve("off"), "servers/Lobby/plugins/Partys/config.yml", "party:\n  pvpAffector: false\n");
		session.type("join Alice", "join Bob", "Alice /party Bob", "Bob /party accept Alice");
		assertEquals("Alice hits Bob: it lands.\n", session.type("hit Alice Bob"));
	}

	@Test
	void otherBackendPluginsAskAboutPartiesAndGetPlayersMovedAndTold() throws Exception {
		assertEquals(true, Session.call(lobby, "isInParty", player("Bob")));
		assertEquals(false, Session.call(lobby, "isInParty", player("Gus")));
		assertEquals(true, Session.call(lobby, "isLeader", player("Alice")));
		assertEquals(false, Session.call(lobby, "isLeader", player("Bob")));
		// isLeader answers true for a player with no party at all.
		assertEquals(true, Session.call(lobby, "isLeader", player("Gus")), "a player with no party");
		assertEquals(3, Session.call(lobby, "getPlayerPartySize", Session.id("Bob")));
		assertEquals(true, Session.call(lobby, "partyExists", "ALICE"));
		// Bob is in a party but does not lead one, so no party exists under his name.
		assertEquals(false, Session.call(lobby, "partyExists", "Bob"));
		assertNull(Session.call(lobby, "getPartyByLeader", "Gus"));

		session.type("send Bob Creative", "send Carol Creative");
		Session.call(lobby, "requestAllPartyMembers", player("Bob"));
		// Calling type() with no lines returns the output gathered since the last call; it is
		// empty because Bob is not the leader.
		assertEquals("", session.type(), "only the leader can pull the party");
		Session.call(lobby, "requestAllPartyMembers", player("Alice"));
		String pulled = session.type();
		assertTrue(pulled.contains("Bob is on Lobby.\nBob: You were brought to Lobby."), pulled);
		// Carol gets the German text, and Bob gets the English one.
		assertTrue(pulled.contains("Carol: Du wurdest nach Lobby geholt."), pulled);
		Session.call(lobby, "requestAllPartyMembers", player("Alice"), "Creative");
		String sent = session.type();
		assertTrue(sent.contains("Bob is on Creative.\nBob: You were brought to Creative."), sent);
		// With a server name, members are sent to Creative and the leader is not moved.
		assertFalse(sent.contains("Alice is on"), sent);

		Session.call(lobby, "sendNotLeaderMessage", player("Gus"));
		assertEquals("Gus: Only the party leader can do that.\n", session.type());
		Session.call(lobby, "sendPartyTooBigMessage", player("Alice"));
		assertEquals("Alice: Your party is too big for that.\n", session.type());
	}

	@Test
	void getPartyIsAnsweredWithEachMembersDetails() throws Exception {
		List<String> answers = new CopyOnWriteArrayList<>();
		// The listener collects each ReturnParty answer as "<member list> for <requested name>".
		lobby.getServer().getMessenger().registerIncomingPluginChannel(lobby, "BungeeCord", (channel, player, message) -> {
			try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
				if (in.readUTF().equals("ReturnParty"))
					answers.add(in.readUTF() + " for " + in.readUTF());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		session.type("send Carol Creative");
		lobby.getServer().sendPluginMessage(lobby, "BungeeCord", request("GetParty", "Bob"));
		assertEquals(1, answers.size());
		String[] answer = answers.get(0).split(" for ");
		assertEquals("Bob", answer[1]);
		// Each member is given as five comma-separated fields ending in language and server, and
		// members are separated by "/"; comparing sets ignores their order.
		assertEquals(Set.of("Alice,[Admin] Alice,6,English,Lobby", "Bob,Bob,3,English,Lobby", "Carol,Carol,2,German,Creative"),
				Set.of(answer[0].split("/")));

		lobby.getServer().sendPluginMessage(lobby, "BungeeCord", request("GetParty", "Nobody"));
		lobby.getServer().sendPluginMessage(lobby, "BungeeCord", request("GetParty", "Gus"));
		// Neither an unknown name nor a partyless player adds an answer, so the count stays at
		// one.
		assertEquals(1, answers.size(), "no answer for a player who is not online or not in a party");
	}

	/**
	 * Writes each field with writeUTF, the framing that the readUTF calls on the receiving side
	 * expect.
	 */
	private static byte[] request(String... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (String field : fields)
				out.writeUTF(field);
		}
		return bytes.toByteArray();
	}
}
