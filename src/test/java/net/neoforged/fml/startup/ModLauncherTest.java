package net.neoforged.fml.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModLauncherTest {
    @Test
    void constructsTheModWithTheMixinConfigsItsTomlNames() throws Exception {
        ModsToml toml = ModsToml.parse("""
                [[mods]]
                modId = "fixture"
                description = '''
                [[mixins]]
                config = "ignored.json"
                '''
                [[mixins]]
                config = "fixture.mixins.json"
                """);
        assertEquals(List.of("fixture.mixins.json"), toml.mixinConfigs());
        String path = "net/neoforged/fml/startup/fixture/Target.class";
        URL root = TransformingClassLoader.rootOf(getClass().getClassLoader().getResource(path), path);
        ModLauncher launcher = ModLauncher.prepare(getClass().getClassLoader(), List.of(root), List.of(new ModLauncher.ModFile(root, toml)));
        Object mod = launcher.constructMods().get("fixture");
        assertEquals(launcher.classLoader(), mod.getClass().getClassLoader());
        assertEquals("plain+mixin on DEDICATED_SERVER", mod.getClass().getField("greeting").get(mod));
    }
}
