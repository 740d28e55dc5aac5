/*
 * Turns byte streams into X.509 certificates, CRLs and certificate paths, accepting raw DER,
 * base64 text blocks framed by a header line and an end line, and PKCS#7 bundles. Each method that
 * takes a stream first makes sure it supports mark/reset, copying it into memory if needed,
 * because the format probes (readDerSequence, isPemEncoded, detectEncoding) peek at the input and
 * then rewind. Certificates read through the DER fast path, and certificates passed to intern,
 * share one static cache keyed by encoded bytes, so equal encodings can yield the same object.
 * Message texts, property names and markers come from a table that the static initializer builds
 * once.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.Cache;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends the standard CertificateFactorySpi; the engine methods are what
 * java.security.cert.CertificateFactory calls for this provider.
 */
public class X509Factory extends CertificateFactorySpi
{

  /**
   * Builds the per-instance list of supported path encodings with pkiPathEncoding first, and
   * engineGetCertPathEncodings later exposes them in that order.
   */
  public X509Factory()
  {
    encodings = new ArrayList(2);
    // lenientEncoding is true when the system property named stringTable[3] is unset, because the
    // default then equals the compared value, or when it is set to stringTable[2] in any letter
    // case.
    lenientEncoding = System.getProperty(stringTable[3], stringTable[2]).equalsIgnoreCase(stringTable[2]);
    encodings.add(pkiPathEncoding);
    encodings.add(pkcs7Encoding);
    encodingIterator = Collections.unmodifiableList(encodings).iterator();
  }

  public Certificate engineGenerateCertificate(InputStream inputstream)
    throws CertificateException
  {
    // The certificate cache is static, so a null stream empties it for all instances of this class
    // before the call fails.
    if(inputstream == null)
    {
      certCache.clear();
      throw new CertificateException(stringTable[10]);
    }
    try
    {
      byte encoding[];
      // The probes below mark and reset the stream, so a stream without mark support is read to
      // its end and replaced by an in-memory copy.
      if(!inputstream.markSupported())
      {
        encoding = readAllBytes(new BufferedInputStream(inputstream));
        inputstream = new ByteArrayInputStream(encoding);
      }
      // This is the fast path. If the input starts with a complete DER sequence of a supported
      // length, exactly those bytes are taken and looked up by content in the cache.
      encoding = readDerSequence(inputstream);
      if(encoding != null)
      {
        X509CertImpl x509certimpl = (X509CertImpl)getCached(certCache, encoding);
        if(x509certimpl != null)
          return x509certimpl;
        x509certimpl = new X509CertImpl(encoding, stringTable[0]);
        // The key is the parsed certificate's own encoding, so a later lookup with the same bytes
        // returns this same object.
        putCached(certCache, x509certimpl.getEncodedInternal(), x509certimpl);
        return x509certimpl;
      }
      // Otherwise a text block is decoded and parsed without caching, and anything else goes to
      // the parser straight from the stream, which readDerSequence's reset has put back at its
      // start.
      if(isPemEncoded(inputstream))
      {
        byte decoded[] = decodePemBlock(inputstream);
        return new X509CertImpl(decoded, stringTable[0]);
      } else
      {
        return new X509CertImpl(inputstream, stringTable[0]);
      }
    }
    catch(IOException ioexception)
    {
      // An I/O failure keeps only its message, and the cause is not chained.
      throw new CertificateException(ioexception.getMessage());
    }
  }

  /**
   * Reads one DER sequence whole. In every rejected case the stream is reset to where it was, and
   * a null result tells the caller to try another format.
   */
  private static byte[] readDerSequence(InputStream inputstream)
    throws IOException
  {
    // The readlimit equals maxCertSize, the largest length accepted below, so a reset still works
    // after reading a full accepted sequence.
    inputstream.mark(maxCertSize);
    byte header[] = new byte[4];
    if(readFully(inputstream, header, 0, header.length) == header.length && header[0] == 48)
    {
      // The second byte is the DER length. Below 128 it is the content length itself, while 129
      // and 130 mean one or two length bytes follow. The total adds the tag and length bytes: 0x45
      // gives 69 + 2 = 71, and 0x82 0x04 0x1A gives 4 + 1050 = 1054.
      int lengthByte = header[1] & 0xff;
      int length;
      if(lengthByte < 128)
        length = lengthByte + 2;
      else
      if(lengthByte == 129)
        length = 3 + (header[2] & 0xff);
      else
      if(lengthByte == 130)
        length = 4 + ((header[2] & 0xff) << 8 | header[3] & 0xff);
      else
      {
        // Indefinite length and three or more length bytes are not handled here, so the caller
        // falls back to the other parsers.
        inputstream.reset();
        return null;
      }
      // A sequence larger than 4 MiB would overrun the mark readlimit, so it is refused as well.
      if(length > maxCertSize)
      {
        inputstream.reset();
        return null;
      }
      byte encoding[] = new byte[length];
      // The four header bytes already read become the start of the result, so only the rest has to
      // be read.
      System.arraycopy(header, 0, encoding, 0, header.length);
      int remaining = length - header.length;
      // A truncated stream yields fewer bytes than declared, and that also counts as no match.
      if(readFully(inputstream, encoding, header.length, remaining) != remaining)
      {
        inputstream.reset();
        return null;
      } else
      {
        return encoding;
      }
    }
    inputstream.reset();
    return null;
  }

  /**
   * Unlike a single read, it keeps reading until the requested count is met or read makes no
   * progress (0 or -1). It returns how many bytes arrived, and callers compare that with the count
   * they asked for.
   */
  private static int readFully(InputStream inputstream, byte buffer[], int offset, int length)
    throws IOException
  {
    int n;
    int total;
    for(total = 0; length > 0 && (n = inputstream.read(buffer, offset, length)) > 0; offset += n)
    {
      total += n;
      length -= n;
    }

    return total;
  }

  /**
   * Returns one canonical X509CertImpl per distinct encoding. That is a cached equal certificate
   * if one exists; otherwise it is the argument itself, or a reparsed copy when the argument is
   * another X509Certificate class, and that result is then cached. A null argument gives null.
   */
  public static synchronized X509CertImpl intern(X509Certificate x509certificate)
    throws CertificateException
  {
    if(x509certificate == null)
      return null;
    boolean isImpl;
    byte encoding[];
    // An X509CertImpl's internal encoding is used directly, while other classes go through
    // getEncoded.
    if(x509certificate instanceof X509CertImpl)
    {
      isImpl = true;
      encoding = ((X509CertImpl)x509certificate).getEncodedInternal();
    } else
    {
      isImpl = false;
      encoding = x509certificate.getEncoded();
    }
    X509CertImpl x509certimpl = (X509CertImpl)getCached(certCache, encoding);
    if(x509certimpl != null)
      return x509certimpl;
    if(isImpl)
    {
      x509certimpl = (X509CertImpl)x509certificate;
    } else
    {
      x509certimpl = new X509CertImpl(encoding, stringTable[0]);
      // The key is taken again from the reparsed object, so it matches the bytes later lookups
      // compare against.
      encoding = x509certimpl.getEncodedInternal();
    }
    putCached(certCache, encoding, x509certimpl);
    return x509certimpl;
  }

  /**
   * A fresh wrapper is built for each lookup, so matches depend on the wrapper comparing array
   * contents. The method is static synchronized, so it shares the class lock with intern and
   * putCached.
   */
  private static synchronized Object getCached(Cache cache, byte encoding[])
  {
    return cache.get(new Cache.EqualByteArray(encoding));
  }

  private static synchronized void putCached(Cache cache, byte encoding[], Object value)
  {
    // Encodings over maxCertSize are not cached, but the caller still gets its object.
    if(encoding.length > maxCertSize)
    {
      return;
    } else
    {
      cache.put(new Cache.EqualByteArray(encoding), value);
      return;
    }
  }

  /**
   * Uses the same buffering as engineGenerateCertificate but has no DER fast path or cache;
   * parseCertificates does the work.
   */
  public Collection engineGenerateCertificates(InputStream inputstream)
    throws CertificateException
  {
    if(inputstream == null)
      throw new CertificateException(stringTable[10]);
    try
    {
      byte encoding[];
      if(!inputstream.markSupported())
      {
        encoding = readAllBytes(new BufferedInputStream(inputstream));
        inputstream = new ByteArrayInputStream(encoding);
      }
      return parseCertificates(inputstream);
    }
    catch(IOException ioexception)
    {
      throw new CertificateException(ioexception.getMessage());
    }
  }

  /**
   * Parses one CRL. A text block is decoded first, and anything else is read from the stream; CRLs
   * are never cached.
   */
  public CRL engineGenerateCRL(InputStream inputstream)
    throws CRLException
  {
    if(inputstream == null)
      throw new CRLException(stringTable[10]);
    try
    {
      byte encoding[];
      if(!inputstream.markSupported())
      {
        encoding = readAllBytes(new BufferedInputStream(inputstream));
        inputstream = new ByteArrayInputStream(encoding);
      }
      if(isPemEncoded(inputstream))
      {
        encoding = decodePemBlock(inputstream);
        return new X509CRLImpl(encoding);
      } else
      {
        return new X509CRLImpl(inputstream);
      }
    }
    catch(IOException ioexception)
    {
      throw new CRLException(ioexception.getMessage());
    }
  }

  /**
   * Collection counterpart of engineGenerateCRL, delegating to parseCRLs.
   */
  public Collection engineGenerateCRLs(InputStream inputstream)
    throws CRLException
  {
    if(inputstream == null)
      throw new CRLException(stringTable[10]);
    try
    {
      byte encoding[];
      if(!inputstream.markSupported())
      {
        encoding = readAllBytes(new BufferedInputStream(inputstream));
        inputstream = new ByteArrayInputStream(encoding);
      }
      return parseCRLs(inputstream);
    }
    catch(IOException ioexception)
    {
      throw new CRLException(ioexception.getMessage());
    }
  }

  /**
   * Reads certificates one after another until the stream reports nothing available; two
   * concatenated text blocks, for example, take two passes. If the very first item fails to parse,
   * the remaining input is retried as a PKCS#7 SignedData and then as a ContentInfo wrapping one.
   * A failure on a later item is rethrown as is.
   */
  private Collection parseCertificates(InputStream inputstream)
    throws CertificateException, IOException
  {
    Collection collection = new ArrayList();
    boolean first = true;
    while(inputstream.available() != 0) 
    {
      InputStream in = inputstream;
      // decodePemBlock leaves the outer stream just past the block, so the next pass starts at the
      // following item.
      if(isPemEncoded(inputstream))
      {
        byte decoded[] = decodePemBlock(inputstream);
        in = new ByteArrayInputStream(decoded);
      }
      // Marking with the remaining byte count as the readlimit lets the fallback rewind even if
      // the parser read to the end.
      if(first)
        in.mark(in.available());
      try
      {
        collection.add(new X509CertImpl(in, stringTable[0]));
      }
      catch(CertificateException certificateexception)
      {
        if(first)
        {
          in.reset();
          byte encoding[] = new byte[in.available()];
          in.read(encoding);
          Certificate certs[] = null;
          try
          {
            SignedData signeddata = new SignedData(encoding);
            certs = (Certificate[])signeddata.getCertificates();
          }
          catch(IOException ioexception)
          {
            try
            {
              // If the input is not a bare SignedData, a ContentInfo is tried instead. It is used
              // only when its content is SignedData, and other content types leave certs null.
              ContentInfo contentinfo = new ContentInfo(encoding);
              Content content = contentinfo.getContent();
              if(content instanceof SignedData)
              {
                SignedData signeddata1 = (SignedData)content;
                certs = (Certificate[])signeddata1.getCertificates();
              }
            }
            catch(IOException ioexception1)
            {
              throw new CertificateException(stringTable[1]);
            }
          }
          // A bundle that carries no certificates gives an empty list rather than an error.
          if(certs == null)
            return new ArrayList(0);
          // Arrays.asList returns a fixed-size list, unlike the ArrayList returned on the normal
          // path.
          return Arrays.asList(certs);
        }
        // Only the first item may fall back to the bundle formats.
        throw certificateexception;
      }
      if(first)
        first = false;
    }
    return collection;
  }

  /**
   * Mirrors parseCertificates for CRLs, including the first-item fallback to SignedData or
   * ContentInfo and the empty result for a bundle without CRLs.
   */
  private Collection parseCRLs(InputStream inputstream)
    throws CRLException, IOException
  {
    Collection collection = new ArrayList();
    boolean first = true;
    while(inputstream.available() != 0) 
    {
      InputStream in = inputstream;
      if(isPemEncoded(inputstream))
      {
        byte decoded[] = decodePemBlock(inputstream);
        in = new ByteArrayInputStream(decoded);
      }
      if(first)
        in.mark(in.available());
      try
      {
        collection.add(new X509CRLImpl(in));
      }
      catch(CRLException crlexception)
      {
        if(first)
        {
          in.reset();
          byte encoding[] = new byte[in.available()];
          in.read(encoding);
          X509CRL crls[] = null;
          try
          {
            SignedData signeddata = new SignedData(encoding);
            crls = (X509CRL[])signeddata.getCRLs();
          }
          catch(IOException ioexception)
          {
            try
            {
              ContentInfo contentinfo = new ContentInfo(encoding);
              Content content = contentinfo.getContent();
              if(content instanceof SignedData)
              {
                SignedData signeddata1 = (SignedData)content;
                crls = (X509CRL[])signeddata1.getCRLs();
              }
            }
            catch(IOException ioexception1)
            {
              throw new CRLException(stringTable[1]);
            }
          }
          if(crls == null)
            return new ArrayList(0);
          return Arrays.asList(crls);
        }
        throw crlexception;
      }
      if(first)
        first = false;
    }
    return collection;
  }

  /**
   * Decodes one text block and leaves the raw stream positioned right after its end line. The
   * buffered reader may read ahead, so the method counts the characters it consumed and
   * repositions the raw stream itself.
   */
  private byte[] decodePemBlock(InputStream inputstream)
    throws IOException
  {
    long consumed = 0L;
    // This mark at the block's start is where the reset below returns to; detectEncoding peeks
    // without moving the position.
    inputstream.mark(inputstream.available());
    BufferedInputStream bufferedinputstream = new BufferedInputStream(inputstream);
    InputStreamReader reader = null;
    try
    {
      // In lenient mode the charset follows the first byte, stringTable[11] or stringTable[12],
      // and any other first byte is an error. Otherwise stringTable[11] is always used.
      if(lenientEncoding)
        if(detectEncoding(inputstream).equalsIgnoreCase(stringTable[11]))
          reader = new InputStreamReader(bufferedinputstream, stringTable[11]);
        else
        if(detectEncoding(inputstream).equalsIgnoreCase(stringTable[12]))
          reader = new InputStreamReader(bufferedinputstream, stringTable[12]);
        else
          throw new IOException(stringTable[17]);
      else
        reader = new InputStreamReader(bufferedinputstream, stringTable[11]);
    }
    catch(UnsupportedEncodingException unsupportedencodingexception)
    {
      // If the named charset is unavailable, the platform default is used.
      reader = new InputStreamReader(bufferedinputstream);
    }
    BufferedReader bufferedreader = new BufferedReader(reader);
    String header;
    // The first line must start with stringTable[18], or the block is rejected.
    if((header = readPemLine(bufferedreader)) == null || !header.startsWith(stringTable[18]))
    {
      throw new IOException(stringTable[15]);
    } else
    {
      consumed += header.length();
      StringBuffer stringbuffer = new StringBuffer();
      String line;
      // Body lines are gathered with their line endings until a line starts with stringTable[16];
      // reaching the end of input first is an error.
      while((line = readPemLine(bufferedreader)) != null && !line.startsWith(stringTable[16])) 
        stringbuffer.append(line);
      if(line == null)
        throw new IOException(stringTable[15]);
      // consumed sums the character lengths of the header, the body and the end line, each with
      // its line ending. A 28-character header, 20 body lines of 65 characters and a 26-character
      // end line give 28 + 1300 + 26 = 1354.
      consumed += line.length() + stringbuffer.length();
      // Rewinding and then skipping discards whatever the buffered reader read ahead, so the next
      // item starts just after the end line.
      inputstream.reset();
      inputstream.skip(consumed);
      return (new BASE64Decoder()).decodeBuffer(stringbuffer.toString());
    }
  }

  /**
   * Drains the stream to its end in 8 KiB reads and does not close it.
   */
  private byte[] readAllBytes(InputStream inputstream)
    throws IOException
  {
    byte buffer[] = new byte[8192];
    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(2048);
    bytearrayoutputstream.reset();
    int n;
    while((n = inputstream.read(buffer, 0, buffer.length)) != -1) 
      bytearrayoutputstream.write(buffer, 0, n);
    return bytearrayoutputstream.toByteArray();
  }

  /**
   * Peeks at the first ten bytes and rewinds, so it never consumes input. The first fixed pattern
   * is always accepted, and the second only when lenientEncoding is set. Input with fewer than ten
   * bytes available is never treated as a text block.
   */
  private boolean isPemEncoded(InputStream inputstream)
    throws IOException
  {
    if(inputstream.available() >= 10)
    {
      inputstream.mark(10);
      int i = inputstream.read();
      int j = inputstream.read();
      int k = inputstream.read();
      int l = inputstream.read();
      int i1 = inputstream.read();
      int j1 = inputstream.read();
      int k1 = inputstream.read();
      int l1 = inputstream.read();
      int i2 = inputstream.read();
      int j2 = inputstream.read();
      inputstream.reset();
      if(i == 45 && j == 45 && k == 45 && l == 45 && i1 == 45 && j1 == 66 && k1 == 69 && l1 == 71 && i2 == 73 && j2 == 78)
        return true;
      if(i == 96 && j == 96 && k == 96 && l == 96 && i1 == 96 && j1 == 194 && k1 == 197 && l1 == 199 && i2 == 201 && j2 == 213 && lenientEncoding)
        return true;
    }
    return false;
  }

  /**
   * Peeks at one byte: 45 selects stringTable[11] and 96 selects stringTable[12], the same first
   * bytes as the two patterns in isPemEncoded. Any other byte, or an empty stream, throws.
   */
  private String detectEncoding(InputStream inputstream)
    throws IOException
  {
    if(inputstream.available() >= 1)
    {
      inputstream.mark(1);
      int first = inputstream.read();
      inputstream.reset();
      if(first == 45)
        return stringTable[11];
      if(first == 96)
        return stringTable[12];
      else
        throw new IOException(stringTable[13]);
    } else
    {
      throw new IOException(stringTable[14]);
    }
  }

  /**
   * Reads one line character by character and returns it with its terminator (LF, CR, or CR LF).
   * While the line still matches endMarker from its start, endFound becomes true once the whole
   * marker has been seen.
   */
  private String readPemLine(BufferedReader bufferedreader)
    throws IOException
  {
    StringBuffer stringbuffer = new StringBuffer(lineBufferSize);
    boolean matching = true;
    boolean endFound = false;
    int i = 0;
    do
    {
      int j = bufferedreader.read();
      // Comparison stops at the first mismatch, so only a marker at the very start of the line
      // counts.
      if(matching && i < endMarker.length)
        matching = (char)j == endMarker[i++];
      if(!endFound)
        endFound = matching && i == endMarker.length;
      stringbuffer.append((char)j);
      if(j == -1 || j == 10 || j == 13)
      {
        // End of input ends a line only after the marker has been seen, so a final end line
        // without a newline is still returned. Any other line cut short by the end of input gives
        // null.
        if(!endFound && j == -1)
          return null;
        // For CR followed by LF a second character is appended, so the line's length counts both
        // terminator bytes. A lone CR is left in place by rewinding to the one-character mark.
        if(j == 13)
        {
          bufferedreader.mark(1);
          if(bufferedreader.read() == 10)
            stringbuffer.append((char)j);
          else
            bufferedreader.reset();
        }
        return stringbuffer.toString();
      }
    } while(true);
  }

  /**
   * Builds a path from a single encoded SEQUENCE of certificates, which may be inside a text
   * block. The CertPath class named by stringTable[5] is loaded, and its (String, List)
   * constructor is looked up and invoked in privileged actions. Any failure there yields null
   * rather than an exception.
   */
  public CertPath engineGenerateCertPath(InputStream inputstream)
    throws CertificateException
  {
    if(inputstream == null)
      throw new CertificateException(stringTable[6]);
    try
    {
      // The whole stream is read regardless of mark support, so the probes below work on an
      // in-memory copy.
      byte encoding[] = readAllBytes(new BufferedInputStream(inputstream));
      ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(encoding);
      if(isPemEncoded(bytearrayinputstream))
        encoding = decodePemBlock(bytearrayinputstream);
      DerValue seq[] = (new DerInputStream(encoding)).getSequence(3);
      Object args[] = new Object[2];
      Constructor constructor;
      try
      {
        Class certPathClass = Class.forName(stringTable[5]);
        if(certPathClass == null)
          return null;
        Class parameterTypes[] = {
          java.lang.String.class, java.util.List.class
        };
        constructor = (Constructor)AccessController.doPrivileged(new StreamCertPathConstructorAction(this, certPathClass, parameterTypes));
        if(constructor == null)
          return null;
      }
      catch(Exception exception)
      {
        return null;
      }
      // An empty sequence still gives a path, with an empty list.
      if(seq.length == 0)
      {
        args[0] = certPathType;
        args[1] = Collections.EMPTY_LIST;
        return (CertPath)AccessController.doPrivileged(new EmptyCertPathAction(this, constructor, args));
      }
      ArrayList arraylist = new ArrayList(seq.length);
      // Elements are taken from last to first, so an encoded A, B, C becomes the list C, B, A.
      // Each one goes through engineGenerateCertificate and so through its cache.
      for(int i = seq.length - 1; i >= 0; i--)
      {
        ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(seq[i].toByteArray());
        arraylist.add(engineGenerateCertificate(bytearrayinputstream1));
        bytearrayinputstream1.close();
      }

      args[0] = certPathType;
      // The list is wrapped read-only before it goes to the constructor.
      args[1] = Collections.unmodifiableList(arraylist);
      try
      {
        return (CertPath)AccessController.doPrivileged(new StreamCertPathAction(this, constructor, args));
      }
      catch(Exception exception1)
      {
        return null;
      }
    }
    catch(IOException ioexception)
    {
      // The resulting CertificateException's message ends with the I/O exception's toString.
      throw new CertificateException((new StringBuilder()).append(stringTable[7]).append(ioexception).toString());
    }
  }

  /**
   * Chooses by exact, case-sensitive match. pkcs7Encoding collects all certificates and builds the
   * path in the order read, and pkiPathEncoding uses the stream overload. Any other name throws,
   * and a null name throws NullPointerException at equals.
   */
  public CertPath engineGenerateCertPath(InputStream inputstream, String encoding)
    throws CertificateException
  {
    CertPath certpath = null;
    if(encoding.equals(pkcs7Encoding))
    {
      Collection collection = engineGenerateCertificates(inputstream);
      LinkedList linkedlist = new LinkedList();
      X509Certificate x509certificate;
      // Each element is cast to X509Certificate, so a certificate of another type fails here with
      // ClassCastException.
      for(Iterator iterator = collection.iterator(); iterator.hasNext(); linkedlist.add(x509certificate))
        x509certificate = (X509Certificate)iterator.next();

      certpath = engineGenerateCertPath(linkedlist);
    } else
    if(encoding.equals(pkiPathEncoding))
      certpath = engineGenerateCertPath(inputstream);
    else
      throw new CertificateException((new StringBuilder()).append(stringTable[8]).append(encoding).append(stringTable[9]).toString());
    return certpath;
  }

  /**
   * Builds a path in the list's own order from a private copy, so later changes to the caller's
   * list do not reach the path.
   */
  public CertPath engineGenerateCertPath(List list)
    throws CertificateException
  {
    LinkedList linkedlist = new LinkedList();
    X509Certificate certs[] = new X509Certificate[list.size()];
    try
    {
      // toArray throws ArrayStoreException if any element is not an X509Certificate, and that is
      // reported as a CertificateException.
      list.toArray(certs);
    }
    catch(ArrayStoreException arraystoreexception)
    {
      throw new CertificateException(stringTable[4]);
    }
    for(int i = 0; i < certs.length; i++)
      linkedlist.add(certs[i]);

    Constructor constructor;
    try
    {
      Class certPathClass = Class.forName(stringTable[5]);
      if(certPathClass == null)
        return null;
      Class parameterTypes[] = {
        java.lang.String.class, java.util.List.class
      };
      constructor = (Constructor)AccessController.doPrivileged(new ListCertPathConstructorAction(this, certPathClass, parameterTypes));
      if(constructor == null)
        return null;
    }
    catch(Exception exception)
    {
      return null;
    }
    Object args[] = {
      certPathType, linkedlist
    };
    try
    {
      // Any exception from building the path, including one thrown by the constructor, gives null.
      return (CertPath)AccessController.doPrivileged(new ListCertPathAction(this, constructor, args));
    }
    catch(Exception exception1)
    {
      return null;
    }
  }

  /**
   * Returns a fresh read-only iterator over pkiPathEncoding then pkcs7Encoding on each call.
   */
  public Iterator engineGetCertPathEncodings()
  {
    return Collections.unmodifiableList(encodings).iterator();
  }

  /**
   * 4 MiB is the mark readlimit and largest DER length in readDerSequence, and the largest
   * encoding putCached stores.
   */
  private static final int maxCertSize = 0x400000;
  /**
   * Static, so it is shared by all factory instances and by intern; it is created with the size
   * argument 750.
   */
  private static final Cache certCache = Cache.newSoftMemoryCache(750);
  public static final String BEGIN_CERT;
  public static final String END_CERT;
  private static int lineBufferSize = 80;
  /**
   * Holds the characters of stringTable[16], the same end prefix decodePemBlock stops at.
   * readPemLine uses it to accept a last line that has no newline.
   */
  private static char endMarker[];
  /**
   * Set once per instance in the constructor from a system property.
   */
  boolean lenientEncoding;
  protected static final String pkcs7Encoding;
  protected static final String pkiPathEncoding;
  protected static final String certPathType;
  private ArrayList encodings;
  private Iterator encodingIterator;
  /**
   * Holds 19 entries, indices 0 to 18, filled by the static initializer.
   */
  private static final String stringTable[];

  // decodes the XOR-obfuscated string table and string constants
  static 
  {
    // The loop runs once per constant. Each pass transforms the characters of s with a key that
    // cycles over five values by position and interns the result; the switch on j then stores it
    // and picks the next destination.
    String aliteraldecrypter[] = new String[19];
    int i = 0;
    String aliteraldecrypter1[] = aliteraldecrypter;
    String s = "";
    // j starts at 18, so the five named constants are set first: cases 18 to 22 fill END_CERT,
    // BEGIN_CERT, the path type and the two encoding names, in that order.
    int j = 18;
    String endCert = null;
    String beginCert = null;
    String pathType = null;
    String pkiPath = null;
    String pkcs7 = null;
    decoding:
    do
    {
      int k = j;
      char ac[] = s.toCharArray();
      int l = ac.length;
      for(int i1 = 0; l > i1; i1++)
      {
        int key;
        switch(i1 % 5)
        {
        case 0:
          key = 41;
          break;

        case 1:
          key = 1;
          break;

        case 2:
          key = 4;
          break;

        case 3:
          key = 96;
          break;

        default:
          key = 22;
          break;
        }
        ac[i1] = (char)(ac[i1] ^ key);
      }

      String s1 = (new String(ac)).intern();
      int j1 = l;
      switch(k)
      {
      case 0: // '\0'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 2;
        s = "";
        j = 1;
        break;

      case 1: // '\001'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 3;
        s = "";
        j = 2;
        break;

      case 2: // '\002'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 4;
        s = "";
        j = 3;
        break;

      case 3: // '\003'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 5;
        s = "";
        j = 4;
        break;

      case 4: // '\004'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 6;
        s = "";
        j = 5;
        break;

      case 5: // '\005'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 7;
        s = "";
        j = 6;
        break;

      case 6: // '\006'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 8;
        s = "";
        j = 7;
        break;

      case 7: // '\007'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 9;
        s = "";
        j = 8;
        break;

      case 8: // '\b'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 10;
        s = "";
        j = 9;
        break;

      case 9: // '\t'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 11;
        s = "";
        j = 10;
        break;

      case 10: // '\n'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 12;
        s = "";
        j = 11;
        break;

      case 11: // '\013'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 13;
        s = "";
        j = 12;
        break;

      case 12: // '\f'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 14;
        s = "";
        j = 13;
        break;

      case 13: // '\r'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 15;
        s = "";
        j = 14;
        break;

      case 14: // '\016'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 16;
        s = "";
        j = 15;
        break;

      case 15: // '\017'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 17;
        s = "";
        j = 16;
        break;

      case 16: // '\020'
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 18;
        s = "";
        j = 17;
        break;

      case 17: // '\021'
        aliteraldecrypter1[i] = s1;
        break decoding;

      case 18: // '\022'
        endCert = s1;
        s = "";
        j = 19;
        break;

      case 19: // '\023'
        beginCert = s1;
        s = "";
        j = 20;
        break;

      case 20: // '\024'
        pathType = s1;
        s = "";
        j = 21;
        break;

      case 21: // '\025'
        pkiPath = s1;
        s = "";
        j = 22;
        break;

      case 22: // '\026'
        pkcs7 = s1;
        s = "";
        j = -1;
        break;

      // Reached with j = -1 after case 22, it stores table index 0 and sets j to 0. From then on
      // case k stores index k + 1, so case 17 stores index 18 and leaves the loop with all 19
      // entries set.
      default:
        aliteraldecrypter1[i] = s1;
        aliteraldecrypter1 = aliteraldecrypter;
        i = 1;
        s = "";
        j = 0;
        break;
      }
    } while(true);
    // The static finals are assigned only after the loop, since endMarker depends on stringTable.
    stringTable = aliteraldecrypter;
    lineBufferSize = 80;
    endMarker = stringTable[16].toCharArray();
    END_CERT = endCert;
    BEGIN_CERT = beginCert;
    certPathType = pathType;
    pkiPathEncoding = pkiPath;
    pkcs7Encoding = pkcs7;
  }

}
