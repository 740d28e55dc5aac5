/*
 * Holds Diffie-Hellman domain parameters (prime modulus, generator and an optional private-value
 * bit length) for the JCA AlgorithmParametersSpi interface. Values come in either from a
 * DHParameterSpec or from a DER SEQUENCE of INTEGERs. They go out as a new DHParameterSpec, as a
 * DER encoding in that same layout, or as text. The three fields are shared state set by whichever
 * engineInit ran last, and the getters read p and g, so an init must come first. Error and label
 * text comes from the strings table that the static initializer fills once.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements Diffie-Hellman parameters.
 */
public final class DHParameters extends AlgorithmParametersSpi {

    protected BigInteger p; // prime modulus
    protected BigInteger g; // base generator
    /**
     * Zero means no length was given; the encoder writes l only when it is positive.
     */
    private int l; // the size of the private value in # of bits
    private static final String[] strings;

    // Decodes the XOR-masked message strings, one entry per pass.
    static {
        String[] decodedStrings = new String[10];
        int index = 0;
        String encoded = "";
        int step = -1;
        // Makes ten passes: step starts at -1 and the break comes right after the store when step
        // is 8, so indexes 0 through 9 are each filled exactly once.
        while (true)
        {
            char chars[] = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                char key;
                // The key character is chosen by position modulo 5, so the same five-character key
                // repeats along the string.
                switch (pos % 5)
                {
                case 0:
                    key = '\033';
                    break;

                case 1:
                    key = '?';
                    break;

                case 2:
                    key = '\024';
                    break;

                case 3:
                    key = '8';
                    break;

                default:
                    key = 't';
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            String decoded = (new String(chars)).intern();
            decodedStrings[index] = decoded;
            if (step == 8)
                break;
            index++;
            step++;
            encoded = "";
        }
        strings = decodedStrings;
    }

    public DHParameters()
    {
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
        {
            if(!(paramSpec instanceof DHParameterSpec))
                throw new InvalidParameterSpecException(strings[3]);
            p = ((DHParameterSpec)paramSpec).getP();
            g = ((DHParameterSpec)paramSpec).getG();
            // getL returns 0 when the spec carries no length, which the encoder then leaves out.
            l = ((DHParameterSpec)paramSpec).getL();
        }

    @Override
    protected void engineInit(byte encoded[])
        throws IOException
        {
            try
            {
                DerValue encodedParams = new DerValue(encoded);
                if(encodedParams.getTag() != DerValue.tag_Sequence)
                    throw new IOException(strings[7]);
                encodedParams.getData().reset();
                p = encodedParams.getData().getInteger();
                g = encodedParams.getData().getInteger();
                // The third INTEGER is optional; when it is absent, l keeps whatever value it had
                // before.
                if(encodedParams.getData().available() != 0)
                    l = encodedParams.getData().getInteger().intValue();
                // Anything after the optional length makes the encoding invalid.
                if(encodedParams.getData().available() != 0)
                    throw new IOException(strings[9]);
            } catch(NumberFormatException e)
            {
                // A number parsing failure is turned into the declared IOException type.
                throw new IOException(strings[8]);
            }
        }

    @Override
    protected void engineInit(byte encoded[], String s)
        throws IOException
        {
            // The format name is ignored, so every format gets the same DER parsing.
            engineInit(encoded);
        }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass)
        throws InvalidParameterSpecException
        {
            try
            {
                // specClass must be the class named by strings[2] or a subclass of it. If that
                // class cannot be loaded, the failure is reported with its message appended.
                if(!Class.forName(strings[2]).isAssignableFrom(specClass))
                    throw new InvalidParameterSpecException(strings[0]);
            }
            catch(ClassNotFoundException e)
            {
                throw new InvalidParameterSpecException(strings[1] + e.getMessage());
            }
            // Builds a new spec on each call from the current field values.
            return new DHParameterSpec(p, g, l);
        }

    @Override
    protected byte[] engineGetEncoded()
        throws IOException
        {
            DerOutputStream params = new DerOutputStream();
            DerOutputStream paramsOut = new DerOutputStream();
            paramsOut.putInteger(p);
            paramsOut.putInteger(g);
            // With l = 0, only p and g are written, as a two-INTEGER SEQUENCE. Decoding that
            // SEQUENCE then leaves l untouched.
            if(l > 0)
                paramsOut.putInteger(BigInteger.valueOf(l));
            // Wraps the collected INTEGERs in a single SEQUENCE, which is the layout
            // engineInit(byte[]) expects.
            params.write(DerValue.tag_Sequence, paramsOut);
            return params.toByteArray();
        }

    @Override
    protected byte[] engineGetEncoded(String s)
        throws IOException
        {
            return engineGetEncoded();
        }

    @Override
    protected String engineToString()
    {
        StringBuffer buffer = new StringBuffer(strings[6] + p.toString() + "\n" + strings[5] + g.toString());
        if(l != 0)
            buffer.append(strings[4] + l);
        return buffer.toString();
    }
}
