package com.dormerex.nga;

import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;
import com.dormerex.code.CivilDateTime;
import com.dormerex.code.Timestamp;
import com.dormerex.device.protocol.KeyFileReader;
import com.dormerex.nga.gen2.KeyConfigurator;
import com.dormerex.nga.gen2.KeyFileLoader;
import com.dormerex.nga.gen2.PassThroughConfigurator;
import com.dormerex.nga.gen2.SmartProtocol;
import com.dormerex.nga.gen2.WebServiceClient;
import com.dormerex.util.Bytes;
import com.dormerex.util.Decompressor;
import com.dormerex.util.Strings;

import java.util.Random;

/** Loads classes at startup, so that problems loading them show up early. */
public class Preloader
{
    /**
     * Each statement makes a class load now rather than during a key operation.
     */
    public static void preloadClasses()
    {
        System.out.print("Preloading classes...");
        System.out.flush();

        // Converts both ways so the time classes run their setup code.
        CivilDateTime dt = new Timestamp(0L).toCivilDateTime();
        Timestamp.localToSeconds(dt.toLocalDateTime());
        new Timestamp(dt);

        new Random().nextInt();
        Strings.class.getName();
        Bytes.class.getName();

        KeyFileReader.class.getName();

        // Parse a small document so the JSON library's classes get loaded and verified.
        try
        {
            JsonParser.object().from("{\"foo\": 1234}");
        }
        catch( JsonParserException ex )
        {
            // Only printed; preloading continues.
            ex.printStackTrace();
        }

        KeyConfigurator.class.getName();
        WebServiceClient.class.getName();

        SmartProtocol.class.getName();
        KeyFileLoader.class.getName();
        PassThroughConfigurator.class.getName();

        // Actually runs the decompressor, not just loading its class.
        Decompressor.selfTest();
        System.out.println(" Done");
    }
}
