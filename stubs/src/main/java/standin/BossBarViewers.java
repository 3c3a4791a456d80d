/* Stand-in for the Paper server's boss bar implementation: it keeps who sees each bar, so BossBar.viewers() lists them. */
package standin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.bossbar.BossBarImplementation;
import net.kyori.adventure.bossbar.BossBarViewer;

public final class BossBarViewers implements BossBarImplementation, BossBarImplementation.Provider {
    final Set<BossBarViewer> viewers = new CopyOnWriteArraySet<>();

    @Override
    public BossBarImplementation create(BossBar bar) {
        return new BossBarViewers();
    }

    @Override
    public Iterable<? extends BossBarViewer> viewers() {
        return viewers;
    }
}
