package me.gamer.party;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The one-second timer, and the proxy's login, disconnect, switch and chat events. */
class ProxyEventsTest {
	@TempDir
	Path folder;
	Session session;
	Object partys;

	@BeforeEach
	void start() throws Exception {
		session = new Session(folder);
		partys = session.proxyPlugin();
		session.type("join Alice", "join Bob", "join Gus", "join Frank");
	}

	@AfterEach
	void stop() throws Exception {
		session.close();
	}

	@SuppressWarnings("unchecked")
	private Map<UUID, Long> left() throws ReflectiveOperationException {
		return (Map<UUID, Long>) Session.field(partys, "left");
	}

	@Test
	void anInviteExpiresAfterAMinute() throws Exception {
		session.type("Alice /party Bob");
		Object party = ((List<?>) Session.field(partys, "partys")).get(0);
		List<?> invites = (List<?>) Session.field(party, "invitations");
		Object invite = invites.get(0);
		long expires = (Long) Session.field(invite, "timeWhenExpires");
		assertEquals(System.currentTimeMillis() + 60000, expires, 2000);
		Thread.sleep(1100);
		assertFalse(session.type().contains("expired"), "not before its minute is over");

		invite.getClass().getField("timeWhenExpires").setLong(invite, System.currentTimeMillis());
		String expired = session.await("Bob: The invite from [Admin] Alice has expired.");
		assertTrue(expired.contains("Alice: The invite to Bob has expired."), expired);
		assertTrue(invites.isEmpty());
		assertEquals("Bob: You have not been invited to that party.\n", session.type("Bob /party accept Alice"));

		session.type("Alice /party Gus Bob", "Gus /party accept Alice", "quit Alice", "Frank /party Bob");
		invites.get(0).getClass().getField("timeWhenExpires").setLong(invites.get(0), 0);
		assertTrue(session.await("Bob: The invite from [Admin] Alice has expired.").contains("Bob: The invite from [Admin] Alice"),
				"the leader is offline");
		Object frankInvite = ((List<?>) Session.field(((List<?>) Session.field(partys, "partys")).get(1), "invitations")).get(0);
		frankInvite.getClass().getField("timeWhenExpires").setLong(frankInvite, 0);
		assertTrue(session.await("Bob: The invite from Frank has expired.").contains("Bob: The invite from Frank has expired."),
				"the timer goes on");
	}

	@Test
	void aMemberOfflineForFiveMinutesIsRemovedAndALeaderIsReplaced() throws Exception {
		session.type("Alice /party Bob Gus Frank", "Bob /party accept Alice", "Gus /party accept Alice", "Frank /party accept Alice");
		session.type("quit Gus");
		assertEquals(System.currentTimeMillis() + 300000, left().get(Session.id("Gus")), 2000);
		left().put(Session.id("Gus"), 0L);
		String removed = session.await("Frank: Gus was offline too long and left the party.");
		assertTrue(removed.contains("Alice: Gus was offline too long and left the party."), removed);
		assertTrue(removed.contains("Bob: Gus was offline too long and left the party."), removed);

		// Bob comes first among the members left, and is offline himself when he becomes leader.
		session.type("quit Alice", "quit Bob");
		left().put(Session.id("Alice"), 0L);
		String newLeader = "Bob", other = "Frank";
		String replaced = session.await(" now lead");
		assertTrue(replaced.contains(other + ": [Admin] Alice was offline too long; " + newLeader + " now leads the party."), replaced);
		session.type("join Bob");
		assertTrue(session.type(newLeader + " /party pvp").contains("now on"), "the new leader leads");

		session.type("quit " + newLeader);
		left().put(Session.id(newLeader), 0L);
		Map<?, ?> members = (Map<?, ?>) Session.field(partys, "playerParty");
		for (long end = System.currentTimeMillis() + 5000; members.containsKey(Session.id(other)) && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertEquals(other + ": You are not in a party.\n", session.type(other + " /party list"), "a leader's party of two ends");
		List<?> all = (List<?>) Session.field(partys, "partys");
		assertTrue(all.isEmpty());

		session.type("join Gus", other + " /party Gus", "Gus /party accept " + other, "quit Gus");
		left().put(Session.id("Gus"), 0L);
		for (long end = System.currentTimeMillis() + 5000; !all.isEmpty() && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertEquals(other + ": You created a party.\n", session.type(other + " /party create"), "a member's party of two ends");
	}

	@Test
	void loginDisconnectSwitchAndChatEvents() throws Exception {
		session.type("Alice /party Bob", "Bob /party accept Alice", "quit Bob");
		assertTrue(left().containsKey(Session.id("Bob")), "a member who leaves has five minutes");
		session.type("join Bob");
		assertTrue(left().isEmpty(), "coming back clears them");
		assertTrue(session.type("Bob /party list").contains("Party members: 2"));

		String switched = session.type("send Bob Creative");
		assertEquals("Bob is on Creative.\n", switched);
		Object creative = session.network.plugin("Creative", "Partys");
		assertEquals("Alice", Session.field(Session.call(creative, "tryGetUser", Session.id("Bob")), "partyLeader"), "AddToParty");

		assertEquals("Creative gets from Bob: /plot msg Gus see /pvp\n", session.type("Bob /p msg Gus see /pvp"));
		assertEquals("Alice: home is not online.\n", session.type("Alice /p home"));
		assertEquals("Lobby gets from Alice: hello\n", session.type("Alice hello"));

		session.type("Gus /party create", "quit Gus");
		assertFalse(left().containsKey(Session.id("Gus")), "the last member ends the party at once");
		assertNull(Session.call(session.network.plugin("Lobby", "Partys"), "getPartyByLeader", "Gus"));
		assertEquals(List.of(), session.logged, "the backend drops it");
		assertEquals(1, ((List<?>) Session.field(partys, "partys")).size());
		assertFalse(((Map<?, ?>) Session.field(partys, "playerParty")).containsKey(Session.id("Gus")));
	}
}
