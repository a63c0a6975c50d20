/*
 * Tests the /party commands by typing lines into a fresh Session, set up in a temporary folder
 * with eight players joined before each test. Each assertion compares the exact transcript that
 * type returns. Player messages are prefixed with the receiver's name, so both wording and
 * recipients are checked, including German texts for Carol. Several tests build a party first
 * through invite and accept lines, then check the replies to leaders, members, outsiders and the
 * console.
 */
package me.gamer.party;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /party commands typed by players. The stand-in plugins' data: Alice is staff,
 * Bob takes invites from staff and friends (Frank), Carol from staff only and reads German, Dave
 * goes by the disguise Shadow, Erin ignores Alice, Vic is vanished; Gus has no settings.
 */
class PartyCommandsTest {
	@TempDir
	Path folder;
	Session session;

	@BeforeEach
	void start() throws Exception {
		session = new Session(folder);
		// Players who join without a server name land on Lobby, as the later list output shows.
		session.type("join Alice", "join Bob", "join Carol", "join Dave", "join Erin", "join Frank", "join Gus", "join Vic");
	}

	@AfterEach
	void stop() throws Exception {
		session.close();
	}

	@Test
	void createMakesTheSenderLeaderOnce() {
		assertEquals("Alice: You created a party.\n", session.type("Alice /party create"));
		// A second create is refused once the sender leads a party.
		assertEquals("Alice: You are already in a party.\n", session.type("Alice /party create"));
	}

	@Test
	void inviteSendsButtonsAndFollowsThePrivacyRules() {
		// One command invites two players. Bob gets English buttons carrying click commands and
		// Carol gets German ones, and Alice's confirmations follow in the invite order.
		String invite = session.type("Alice /party invite Bob Carol");
		assertTrue(invite.contains("Bob: Alice invited you to a party.\n"
				+ "Bob: [Accept] (click: /party accept Alice)[Reject] (click: /party reject Alice)\n"), invite);
		assertTrue(invite.contains("Carol: [Annehmen] (click: /party accept Alice)[Ablehnen] (click: /party reject Alice)"), invite);
		assertTrue(invite.contains("Alice: You invited Bob to your party.") && invite.endsWith("Alice: You invited Carol to your party.\n"), invite);
		// Dave's disguise appears in the accept command, so Gus would accept "Shadow".
		assertTrue(session.type("Dave /party Gus").contains("Gus: [Accept] (click: /party accept Shadow)"));

		assertEquals("Gus: Carol does not take invites from you.\n", session.type("Gus /party Carol"), "High: staff only");
		assertEquals("Gus: Bob does not take invites from you.\n", session.type("Gus /party Bob"), "Medium: staff or friends");
		assertTrue(session.type("Frank /party Bob").contains("Bob: Frank invited you to a party."), "Medium: a friend");
		// The output is compared exactly and contains only Alice's line, so Erin, who ignores
		// Alice, is sent nothing while Alice is still told the invite went out.
		assertEquals("Alice: You invited Erin to your party.\n", session.type("Alice /party Erin"), "Erin ignores Alice");
		assertEquals("Alice: You cannot invite yourself.\n", session.type("Alice /party Alice"));
		assertEquals("Alice: Nobody is not online.\n", session.type("Alice /party Nobody"));
		// Vic is reported as not online to Gus, who is not staff.
		assertEquals("Gus: Vic is not online.\n", session.type("Gus /party Vic"), "Vic is vanished from all but staff");
		assertEquals("Alice: Bob has already been invited.\n", session.type("Alice /party Bob"));
		session.type("Bob /party accept Alice");
		assertEquals("Alice: Bob is already in your party.\n", session.type("Alice /party Bob"));
		// Bob is now a member, not the leader, so he cannot invite.
		assertEquals("Bob: Only the party leader can do that.\n", session.type("Bob /party Frank"));
	}

	@Test
	void acceptAndRejectAnInvite() {
		// Bob quits and rejoins between the invite and the accept, and the invite is kept.
		session.type("Alice /party Bob Carol", "quit Bob", "join Bob");
		assertEquals("Bob: You joined the party.\nAlice: Bob joined the party.\n", session.type("Bob /party accept Alice"));
		String rejected = session.type("Carol /party reject Alice");
		assertTrue(rejected.contains("Carol: Du hast die Einladung abgelehnt.\n"), rejected);
		// Both the leader and the member Bob are told of the rejection.
		assertTrue(rejected.contains("Alice: Carol turned the invite down.\n") && rejected.contains("Bob: Carol turned the invite down.\n"), rejected);
		// The rejection removed Carol's invite, so accepting it afterwards fails.
		assertEquals("Carol: Du wurdest nicht in diese Party eingeladen.\n", session.type("Carol /party accept Alice"));
		assertEquals("Gus: You have not been invited to that party.\n", session.type("Gus /party reject Alice"));
		// Frank leads no party, so accepting his invite gets the same reply as accepting one from
		// an unknown name.
		assertEquals("Gus: That player is not in a party.\n", session.type("Gus /party accept Frank"));
		assertEquals("Gus: That player is not in a party.\n", session.type("Gus /party accept Nobody"));
		assertEquals("Bob: You are already in a party.\n", session.type("Bob /party accept Alice"));
	}

	@Test
	void leaveHandsThePartyOnAndDisbandRemoveAndKickEndMembership() {
		// Alice quits and rejoins and is still leader, as Bob's refused disband shows.
		session.type("Alice /party Bob Gus", "Bob /party accept Alice", "Gus /party accept Alice", "quit Alice", "join Alice");
		assertEquals("Bob: Only the party leader can do that.\n", session.type("Bob /party disband"));
		String left = session.type("Alice /party leave");
		assertTrue(left.contains("Bob: Alice left the party.") && left.endsWith("Alice: You left the party.\n"), left);
		assertEquals("Alice: You are not in a party.\n", session.type("Alice /party leave"));
		// The test does not fix which member inherits the party; it probes with /party pvp, which
		// is refused for anyone but the leader.
		String newLeader = session.type("Gus /party pvp").contains("Only the party leader") ? "Bob" : "Gus";
		String other = newLeader.equals("Bob") ? "Gus" : "Bob";
		assertEquals(newLeader + ": You cannot remove yourself.\n", session.type(newLeader + " /party kick " + newLeader));
		// Alice left, so she is no longer in a party that could be kicked from.
		assertEquals(newLeader + ": That player is not in a party.\n", session.type(newLeader + " /party remove Alice"));
		assertEquals(newLeader + ": " + other + " was removed from the party.\n" + other + ": You were removed from the party.\n",
				session.type(newLeader + " /party kick " + other));
		assertEquals(other + ": You are not in a party.\n", session.type(other + " /party list"));

		session.type("Alice /party Carol", "Carol /party accept Alice");
		// Carol gets the German disband notice before Alice's line. Afterwards Carol is partyless
		// and Alice can create a new party.
		assertEquals("Carol: Alice hat die Party aufgelöst.\nAlice: You disbanded your party.\n", session.type("Alice /party disband"));
		assertEquals("Carol: Du bist in keiner Party.\n", session.type("Carol /party leave"));
		assertEquals("Alice: You created a party.\n", session.type("Alice /party create"));
	}

	@Test
	void listShowsCountLeaderAndMembersWithTheirServers() {
		session.type("Alice /party Bob", "Bob /party accept Alice", "send Bob Creative");
		// The count includes the leader, and each name is followed by the server the player is on.
		assertEquals("Alice: Party members: 2\nAlice: Leader: [•] Alice » Lobby\nAlice: Members: [•] Bob » Creative\n",
				session.type("Alice /party list"));
		session.type("Alice /party Dave", "Dave /party accept Alice", "quit Bob");
		String list = session.type("Dave /party list");
		assertTrue(list.startsWith("Dave: Party members: 3\nDave: Leader: [•] Alice » Lobby\nDave: Members:"), list);
		// Bob is offline, so his entry stays but no longer shows Lobby.
		assertTrue(list.contains("[•] Bob » ") && !list.contains("Bob » Lobby"), "Bob is offline: " + list);
		// Dave appears under his disguise, Shadow.
		assertTrue(list.contains("[•] Shadow » Lobby"), "Dave is listed under his disguise: " + list);
		assertEquals("Gus: You are not in a party.\n", session.type("Gus /party list"));
	}

	@Test
	void privateAndPvpToggleForTheLeaderAndPvpReachesTheBackends() throws Exception {
		session.type("Alice /party Bob", "Bob /party accept Alice", "send Bob Creative");
		assertEquals("Alice: Your party is now public.\n", session.type("Alice /party private"));
		// The first toggle makes the party public, so a new party starts private.
		assertEquals("Alice: Your party is now private.\n", session.type("Alice /party private"));
		assertEquals("Bob: Only the party leader can do that.\n", session.type("Bob /party pvp"));
		assertEquals("Alice: Fights within the party are now on.\nBob: Fights within the party are now on.\n",
				session.type("Alice /party pvp"));
		for (String server : new String[] { "Lobby", "Creative" }) {
			// Both backends' copies of the party must carry the pvp flag, including Creative,
			// where only Bob is.
			Object party = Session.call(session.network.plugin(server, "Partys"), "getPartyByLeader", "Alice");
			assertEquals(Boolean.TRUE, Session.field(party, "pvp"), server);
		}
		assertTrue(session.type("Alice /party pvp").contains("Alice: Fights within the party are now off."));
		assertEquals(Boolean.FALSE, Session.field(Session.call(session.network.plugin("Creative", "Partys"), "getPartyByLeader", "Alice"), "pvp"));
		assertEquals("Gus: You are not in a party.\n", session.type("Gus /party private"));
	}

	@Test
	void warpBringsMembersToTheLeadersServer() {
		// After the setup, Alice is on Creative and Gus was sent there, so only Bob, still on
		// Lobby, has to be moved.
		session.type("Alice /party Bob Gus", "Bob /party accept Alice", "Gus /party accept Alice", "quit Alice", "join Alice Creative",
				"send Gus Creative");
		assertEquals("Bob is on Creative.\nBob: You were brought to Creative.\nAlice: Your party was brought to Creative.\n",
				session.type("Alice /party warp"));
		assertEquals("Bob: Only the party leader can do that.\n", session.type("Bob /party warp"));
	}

	@Test
	void partyAloneShowsTheHelpTheConsoleIsRefusedAndNamesComplete() {
		String help = session.type("Alice /party");
		assertTrue(help.startsWith("Alice: Party commands:\nAlice: /party create - create a party\n"), help);
		// A header line plus eleven lines, one for each command.
		assertEquals(12, help.split("\n").length);
		assertEquals("CONSOLE: Only players can use partys!\n", session.type("console party create"));
		assertEquals("Alice may complete with: [Bob]\n", session.type("tab Alice party invite b"));
		// Alice's own name is never offered.
		assertEquals("Alice may complete with: []\n", session.type("tab Alice party a"), "never the sender");
		assertEquals("Alice may complete with: [Shadow]\n", session.type("tab Alice party s"), "a disguise");
		assertEquals("Alice may complete with: [Vic]\n", session.type("tab Alice party V"));
		// Vic is completed for staff member Alice but not for Gus.
		assertEquals("Gus may complete with: []\n", session.type("tab Gus party v"), "vanished from all but staff");
	}
}
