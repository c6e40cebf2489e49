// Stand-in for Forge FML's ModLoadingWarning: a warning shown on the loading screen.
package net.minecraftforge.fml;

import java.text.MessageFormat;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModLoadingWarning {
    private final IModInfo modInfo;
    private final ModLoadingStage warningStage;
    private final String i18nMessage;
    private final Object[] context;

    public ModLoadingWarning(IModInfo modInfo, ModLoadingStage warningStage, String i18nMessage, Object... context) {
        this.modInfo = modInfo;
        this.warningStage = warningStage;
        this.i18nMessage = i18nMessage;
        this.context = context;
    }

    /** The message with its arguments filled in, as shown for a key that has no translation. */
    public String formatToString() {
        return MessageFormat.format(i18nMessage, context);
    }

    @Override
    public String toString() {
        return warningStage + " " + (modInfo == null ? "" : modInfo.getModId() + ": ") + formatToString();
    }
}
