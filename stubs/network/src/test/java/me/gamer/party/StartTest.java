package me.gamer.party;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.api.plugin.Command;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both halves of the Partys jar enable from the network's start. */
class StartTest {
	@TempDir
	Path folder;

	@Test
	void proxyHalfWritesItsConfigAndRegistersPartyWithItsAliases() throws Exception {
		try (Session session = new Session(folder)) {
			Path config = folder.resolve("plugins/Partys/config.yml");
			assertTrue(Files.readString(config).contains("MySQLIP: localhost"));
			for (String name : new String[] { "party", "p", "partys", "partymanager", "partysmanager" })
				assertTrue(session.network.proxy().getPluginManager().getCommands().stream()
						.anyMatch(command -> command.getKey().equals(name) && command.getValue() instanceof Command), name);
			assertNotNull(Session.field(session.proxyPlugin(), "langManBungee"));
			assertTrue(session.type("join Alice", "Alice /partys create").contains("Alice: You created a party."));
		}
	}

	@Test
	void proxyHalfKeepsAConfiguredDatabaseAddress() throws Exception {
		try (Session session = new Session(folder, "plugins/Partys/config.yml", "MySQLIP: db.internal\n")) {
			assertTrue(Files.readString(folder.resolve("plugins/Partys/config.yml")).contains("MySQLIP: db.internal"));
		}
	}

	@Test
	void backendHalfWritesItsConfigAndFindsLanguageManager() throws Exception {
		try (Session session = new Session(folder)) {
			for (String server : new String[] { "Lobby", "Creative" }) {
				Object backend = session.network.plugin(server, "Partys");
				assertTrue(Files.readString(folder.resolve("servers/" + server + "/plugins/Partys/config.yml")).contains("pvpAffector: true"));
				assertEquals(Boolean.TRUE, Session.field(backend, "partyPVPAffector"));
				assertNotNull(Session.field(backend, "langMan"));
			}
		}
	}
}
