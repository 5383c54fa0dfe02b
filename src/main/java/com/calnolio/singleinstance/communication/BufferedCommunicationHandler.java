package com.calnolio.singleinstance.communication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of a {@link CommunicationHandler}, using the type 2.
 * <p>Sends all parameters as lines in a list, prefaced with the number of parameters in the list.</p>
 * <b>Protocol:</b>
 * <blockquote>
 * ALL PARAMETERS{@code ::=}{@code <length>\n<param_1>\n<param_2>\n...<param_n>\n} <br>
 * length{@code ::=} ... (number of parameters) <br>
 * param_1{@code ::=}{@code <line_1>} <br>
 * param_2{@code ::=}{@code <line_2>} <br>
 * ... <br>
 * param_n{@code ::=}{@code <line_n>}
 * </blockquote>
 */
public class BufferedCommunicationHandler implements CommunicationHandler {

    /**
     * Type byte 2 is what CommunicationHandlerFactory.createCommunicationHandler maps back to this
     * handler.
     */
    static final byte TYPE = 2;

    public BufferedCommunicationHandler() {}

    @Override
    public String[] receiveParameters(InputStream inputStream) throws IOException {
        // Uses the platform default charset, as sendParameters does, so both ends must run with
        // the same one.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        int amountArgs;
        try {
            // A missing count line gives null, which parseInt rejects like any non-numeric count;
            // both surface as IOException.
            amountArgs = Integer.parseInt(bufferedReader.readLine());
        } catch (NumberFormatException ex) {
            throw new IOException(ex);
        }

        // A count of zero is valid and yields an empty array.
        if (amountArgs < 0) {
            throw new IOException(String.format("Invalid number of parameters: %d", amountArgs));
        }

        List<String> args = new ArrayList<>();
        try {
            for (int i = 0; i < amountArgs; i++) {
                String line = bufferedReader.readLine();
                // An early end of stream fails instead of returning fewer parameters than
                // announced.
                if (line == null) {
                    throw new IOException(String.format("Expected %d parameters but stream ended after %d", amountArgs, i));
                }
                args.add(line);
            }
        } catch (NumberFormatException ex) {
            throw new IOException(ex);
        }

        return args.toArray(new String[0]);
    }

    @Override
    public void sendParameters(OutputStream outputStream, String[] parameters) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));

        bufferedWriter.write(String.valueOf(parameters.length));
        bufferedWriter.newLine();

        for (String parameter : parameters) {
            // Each parameter occupies exactly one line, so a parameter must not contain line
            // breaks.
            bufferedWriter.write(parameter);
            bufferedWriter.newLine();
        }

        // Flushed, not closed, so the caller's stream stays open.
        bufferedWriter.flush();
    }

    @Override
    public byte getType() {
        return TYPE;
    }
}
