/*
 * Reports plugin state to the server console. One method prints a fixed startup banner. The other
 * fetches a one-line version string over HTTP, compares it with the built-in version and prints
 * either an update notice or an up-to-date message. Every console line passes through
 * MrLibColors.colorize before it is sent. The two methods share no state and can be called in any
 * order, while main runs only the update check.
 */
package eu.fenvilix.mrauctionsbid.utils;

import eu.fenvilix.mrultimatelibrary.utils.MrLibColors;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.bukkit.Bukkit;

public class CheckUpdates {
public void EnableMessage() 
{
            // The first and last lines carry only a color tag and no text, so they frame the
            // banner.
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("{#FB0000}"));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l::::    ::::      :::     :::::::::  "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l+:+:+: :+:+:+   :+: :+:   :+:    :+: "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l+:+ +:+:+ +:+  +:+   +:+  +:+    +:+ "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l+#+  +:+  +#+ +#++:++#++: +#++:++#+  "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l+#+       +#+ +#+     +#+ +#+    +#+ "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l#+#       #+# #+#     #+# #+#    #+# "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l###       ### ###     ### #########  "));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &a&l"));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &aPlugin has ben succesfully loaded!"));
            Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("{#FB0000}"));
}
    
    /**
     * Connects and reads synchronously, so the calling thread waits until the request finishes or
     * fails; an IOException is printed as a stack trace instead of being thrown.
     */
    public  void checkForUpdates() {
        // Declared outside the try so the finally block can disconnect it even when a later step
        // fails.
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://updates.example/MrAuctionsBid.version");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            int responseCode = conn.getResponseCode();
            // Only status 200 reads the body; any other status prints a failure line and skips the
            // comparison.
            if (responseCode == 200) {
                InputStream inputStream = conn.getInputStream();
                Scanner scanner = new Scanner(inputStream);
                String latestVersion;
                try {
                    // Only the first line of the body is used. An empty body makes nextLine throw
                    // NoSuchElementException, which is not an IOException and so leaves this
                    // method.
                    latestVersion = scanner.nextLine();
                } finally {
                    scanner.close();
                    inputStream.close();
                }

                String currentVersion = "1.0.0"; // Aktuální verze pluginu

                // Exact string comparison, so any difference counts as a new version. For example,
                // a fetched "1.0.1" against "1.0.0" prints the notice, while "1.0.0" followed by a
                // newline matches because nextLine drops the terminator.
                if (!latestVersion.equals(currentVersion)) {
                	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &aYou are using version "+currentVersion+"! New version "+latestVersion+" available at:"));
                    // The fetched version is placed between the fixed prefix and ".jar", so
                    // "1.0.1" names the 1.0.1 jar.
                    Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &ahttps://updates.example/MrAuctionsBid-"+latestVersion+".jar"));
                	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                } else {
                	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &aYou are running the latest version of the plugin."));
                	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize(""));
                }
            } else {
            	Bukkit.getServer().getConsoleSender().sendMessage(MrLibColors.colorize("&8[&aMrAuctionsBid&8] &cFailed to retrieve update information."));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including failures, to release the connection.
            if (conn != null) conn.disconnect();
        }
    }

    public static void main(String[] args) {
        CheckUpdates updater = new CheckUpdates();
        updater.checkForUpdates();
    }
}
