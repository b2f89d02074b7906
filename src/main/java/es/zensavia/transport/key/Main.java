/*
 * Drives a fixed sequence of operations on a SmartCardKeys holder and prints the results to
 * System.out. No operation is called directly; each one goes through a private helper that owns
 * one slot of Linkage.cells. On first use, a helper links a call site by invoking the bootstrap
 * handle from resolveBootstrap with a lookup, a name, its MethodType and an encoded argument. It
 * then caches that call site, or the LinkageError that linking threw, so later calls reuse it. EM
 * has that bootstrap shape: it decodes its argument, using a key taken from the name, into an
 * owner class, a member name and a descriptor, and returns a ConstantCallSite for that static or
 * virtual method. The calls in main share the static keyStore, which newKeyHolder creates and
 * which is then passed in turn to initKey, setKey, closeKey, keysOf, readCertificate, listEntries
 * and the later helpers.
 */
package es.zensavia.transport.key;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Main {

    /**
     * Static so the catch block in main can reach it. It stays null until newKeyHolder returns, so
     * if that call itself throws, cleanup receives null.
     */
    private static SmartCardKeys keyStore;

    /**
     * Every step runs through a slot-backed helper whose argument and return types are fixed by
     * its MethodType, so main casts only where a helper returns Object. Errors from linking, such
     * as BootstrapMethodError or a cached LinkageError, are not Exceptions; they bypass the catch
     * block and end main.
     */
    public static void main(String[] args) {
        // The returned String is discarded, but the call still links slot 0 on first use and runs
        // its target.
        stringFromPair(b$f.m(""),
                b$f.m(""));
        try {
            // Arguments are evaluated innermost first: toTextLiteral, then appendPair on the new
            // StringBuilder, then toText, then printTo. Slots 5, 4, 3 and 2 therefore link in that
            // order before anything is printed.
            printTo(System.out,
                    toText(appendPair(new StringBuilder(b$f.m("")),
                    toTextLiteral(b$f.m("")))));
            File keystoreFile = new File(b$f.m(""));
            // The assignment to keyStore happens before initKey runs, so the field already holds
            // the new holder if initKey throws and the catch block passes it to cleanup.
            initKey(keyStore = newKeyHolder(), keystoreFile);
            printLabel(System.out, b$f.m(""));
            // readValue is typed to return Object, so the cast to char[] is checked at run time;
            // any other result throws ClassCastException, which the catch block handles. The
            // char[] static type is what lets the invokeExact inside setKey match
            // (Object,char[])void.
            setKey(keyStore, (char[]) readValue(b$f.m("")));
            closeKey(keyStore);
            // keysOf returns a List that appendEntries takes as its Object second argument;
            // describe returns a String from the builder, and printResult prints it.
            printResult(System.out,
                    describe(appendEntries(new StringBuilder(b$f.m("")),
                    keysOf(keyStore))));
            // The X509Certificate from readCertificate is passed on as Object, because
            // printValue's call site type is (Object,Object)void.
            printValue(System.out, readCertificate(keyStore));
            printHeader(System.out,
                    b$f.m(""));
            printBlank(System.out, "");
            printBreak(System.out, "");
            // A raw List, because listEntries is typed with List.class. Its size feeds the count
            // line and its elements drive the loop.
            List keys = listEntries(keyStore);
            // With an empty list, the count line is still printed with size 0 and the loop below
            // runs no iterations.
            printCount(System.out,
                    formatCount(appendInt(new StringBuilder(b$f.m("")), keys.size())));
            // Each iteration passes the entry only to appendList. The certificate line is read
            // from keyStore through currentCertificate, not from the entry.
            for (Object entry : keys) {
                printItem(System.out, formatItem(appendList(new StringBuilder(b$f.m("")), entry)));
                printLine(System.out, formatLine(appendCertificate(new StringBuilder(b$f.m("")), currentCertificate(keyStore))));
            }
            // After the loop, finalCertificate reads from keyStore once more and printEnd prints
            // it. disposeKey is reached only if every earlier step returned normally.
            printEnd(System.out, finalCertificate(keyStore));
            disposeKey(keyStore);
        } catch (Exception e) {
            // Runs for any Exception, including checked ones that Linkage.pass rethrows unwrapped.
            // reportError and cleanup link their own slots here, so a linkage failure in either
            // one escapes main.
            reportError(e);
            cleanup(keyStore);
        }
    }

    // Bootstrap for the call sites: the call site name is the key that decodes the owner class,
    // member name and descriptor carried in the encoded argument.
    private static Object EM(Object lookup, Object name, Object type, Object encoded) {
        // Receives the lookup, name, MethodType and encoded argument in the order Linkage.site
        // passes them. Every Exception inside the try ends as the same BootstrapMethodError, which
        // carries no cause.
        MethodHandle handle;
        try {
            // The four seeds start at zero and are never reset, so the keystream for each block of
            // 8 chars depends on every round run for earlier blocks. Decoding must therefore walk
            // the data from index 0 onward.
            int seedA = 0;
            int seedB = 0;
            int seedC = 0;
            int seedD = 0;
            int[] key = new int[4];
            char[] nameChars;
            // Accepts either a char[] or a String: the cast throws ClassCastException for a
            // String, and the catch falls back to toCharArray.
            try {
                nameChars = (char[]) name;
            } catch (Exception notChars) {
                nameChars = ((String) name).toCharArray();
            }
            // Packs the chars pairwise into four ints, with the odd-index char in the high 16
            // bits; for example, chars 0x0041 at index 0 and 0x0042 at index 1 give key[0] =
            // 0x00420041. A name shorter than 8 chars throws ArrayIndexOutOfBoundsException, which
            // becomes BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];
            char[] data;
            try {
                // A char[] argument is decoded in place, so that array's contents change; a String
                // argument is copied by toCharArray first.
                data = (char[]) encoded;
            } catch (Exception notChars) {
                data = ((String) encoded).toCharArray();
            }
            int length = data.length;
            for (int index = 0; index < length; index++) {
                // At the start of each 8-char block, 48 more mixing rounds refresh the four seeds.
                if (index % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // All arithmetic is int and wraps on overflow. Each round folds key[round
                        // % 4] plus the round number into the seeds, so rounds 0, 4, 8 and so on
                        // use key[0].
                        seedB += seedA + (seedA << 6 ^ seedA >> 8) + (key[round % 4] + round);
                        seedA += seedB + (seedB << 6 ^ seedB >> 8) + (key[round % 4] + round);
                        seedD += seedC + (seedC << 6 ^ seedC >> 8) + (key[round % 4] + round);
                        seedC += seedD + (seedD << 6 ^ seedD >> 8) + (key[round % 4] + round);
                    }
                }
                // Each block uses the upper 16 bits of seedA and seedC (through >> 16) and the
                // lower 16 bits of seedB and seedD (through the char cast). Positions 0 and 4, 1
                // and 5, 2 and 6, and 3 and 7 therefore get the same mask. Because the step is an
                // XOR, applying it twice restores the input.
                switch (index % 8) {
                    case 0:
                        data[index] = (char) (seedA >> 16 ^ data[index]);
                        break;
                    case 1:
                        data[index] = (char) (seedB ^ data[index]);
                        break;
                    case 2:
                        data[index] = (char) (seedC >> 16 ^ data[index]);
                        break;
                    case 3:
                        data[index] = (char) (seedD ^ data[index]);
                        break;
                    case 4:
                        data[index] = (char) (seedA >> 16 ^ data[index]);
                        break;
                    case 5:
                        data[index] = (char) (seedB ^ data[index]);
                        break;
                    case 6:
                        data[index] = (char) (seedC >> 16 ^ data[index]);
                        break;
                    case 7:
                        data[index] = (char) (seedD ^ data[index]);
                        break;
                }
            }
            // Decoded layout: data[0] picks the lookup kind; data[1] is the class name length L;
            // chars 2 to L+1 are the class name; data[L+2] is the member name length M; chars L+3
            // to L+M+2 are the member name; the rest is the descriptor. For L = 3, M = 4 and 12
            // chars, the member name starts at index 6 and the descriptor covers indices 10 and
            // 11.
            Class owner = Class.forName(new String(data, 2, data[1]));
            MethodHandle found;
            // Any value of data[0] other than 0xb8 falls through to findVirtual, whose handle
            // takes the receiver as its first parameter.
            switch (data[0]) {
                // 0xb8 is the invokestatic opcode
                case '\u00b8':
                    // The descriptor is parsed against Main's class loader, so every type it names
                    // must be visible from there, or the parse throws and ends as
                    // BootstrapMethodError.
                    found = ((MethodHandles.Lookup) lookup)
                            .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), Main.class.getClassLoader()));
                    break;
                default:
                    found = ((MethodHandles.Lookup) lookup)
                            .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                            MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                            data.length - (data[1] + data[data[1] + 2] + 3)), Main.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the requested call site type, for example by
            // widening a concrete receiver or return type to Object. A mismatch that cannot be
            // adapted throws WrongMethodTypeException, which also ends as BootstrapMethodError.
            handle = found.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        // A ConstantCallSite never changes its target, so each slot resolves its member exactly
        // once.
        return new ConstantCallSite(handle);
    }

    /**
     * Slot 0, typed (Object,Object)String. The (String) cast and the two Object arguments form the
     * exact signature that invokeExact checks, so changing either without changing
     * typeStringOfPair throws WrongMethodTypeException.
     */
    private static String stringFromPair(Object first, Object second) {
        Linkage linked = Linkage.cells.get(0);
        // A null slot means no link attempt yet; after any attempt, the slot holds either the call
        // site or the LinkageError.
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                // The error is cached, so every later call rethrows this same LinkageError from
                // target() instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // target() throws the cached error if linking failed; otherwise getTarget returns the
            // handle the bootstrap put into the call site.
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            // Checked exceptions from the target pass through unwrapped, so callers see the
            // original exception type.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle rather than a call site. Every other helper calls
     * this first, so a failed lookup here makes all helpers fail with the same LinkageError.
     */
    private static MethodHandle resolveBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks for a static method of Main with typeBootstrap's shape.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Main.class, "", typeBootstrap()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure such as NoSuchMethodException is turned into the matching
                // LinkageError before it is cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.target();
    }

    /**
     * Four Object parameters and an Object result, the same shape as EM, so Linkage.site can pass
     * the lookup, name, type and encoded argument untyped.
     */
    private static MethodType typeBootstrap() {
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType typeStringOfPair() {
        return MethodType.methodType(String.class, Object.class, Object.class);
    }

    /**
     * Slot 2, typed (Object,Object)void. A void call site is invoked as a statement with no cast,
     * which is what gives invokeExact a void return type.
     */
    private static void printTo(Object first, Object second) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by every void two-argument helper, in slots 2, 6, 8, 12, 16, 18, 19, 20, 22, 25, 28
     * and 32.
     */
    private static MethodType typeVoidOfPair() {
        return MethodType.methodType(Void.TYPE, Object.class, Object.class);
    }

    /**
     * Slot 3, typed (Object)String; its single argument is the builder from appendPair.
     */
    private static String toText(Object value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 3, 5, 13, 23, 26 and 29.
     */
    private static MethodType typeStringOfObject() {
        return MethodType.methodType(String.class, Object.class);
    }

    /**
     * Slot 4. Main passes a StringBuilder as the first argument, but it is declared Object because
     * the call site type is (Object,Object)StringBuilder.
     */
    private static StringBuilder appendPair(Object first, Object second) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeBuilderOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 4, 14, 27 and 30.
     */
    private static MethodType typeBuilderOfPair() {
        return MethodType.methodType(StringBuilder.class, Object.class, Object.class);
    }

    /**
     * Slot 5 has the same type as toText but is a separate slot, so it links its own call site and
     * member.
     */
    private static String toTextLiteral(Object value) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 6; main passes the holder and a File, both typed Object here.
     */
    private static void initKey(Object first, Object second) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 7. The no-argument invokeExact with a SmartCardKeys cast must match typeKeyHolder
     * exactly.
     */
    private static SmartCardKeys newKeyHolder() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeKeyHolder(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (SmartCardKeys) ((CallSite) linked.target()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * An empty Class array gives a call site with no parameters.
     */
    private static MethodType typeKeyHolder() {
        return MethodType.methodType(SmartCardKeys.class, new Class[0]);
    }

    /**
     * Slot 8, the same void two-argument type as printTo.
     */
    private static void printLabel(Object first, Object second) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9. The second parameter is declared char[] rather than Object so that the invokeExact
     * signature matches (Object,char[])void.
     */
    private static void setKey(Object first, char[] second) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfObjectChars(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Used only by slot 9.
     */
    private static MethodType typeVoidOfObjectChars() {
        return MethodType.methodType(Void.TYPE, Object.class, char[].class);
    }

    /**
     * Slot 10. The result is returned without a cast because the call site returns Object, which
     * is why main casts it to char[].
     */
    private static Object readValue(Object value) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeObjectOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Used only by slot 10.
     */
    private static MethodType typeObjectOfObject() {
        return MethodType.methodType(Object.class, Object.class);
    }

    /**
     * Slot 11, a one-argument void call site invoked as a statement.
     */
    private static void closeKey(Object value) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 11, 34, 35 and 36.
     */
    private static MethodType typeVoidOfObject() {
        return MethodType.methodType(Void.TYPE, Object.class);
    }

    /**
     * Slot 12, which prints the String built through slots 15, 14 and 13.
     */
    private static void printResult(Object first, Object second) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13, typed (Object)String.
     */
    private static String describe(Object value) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 14; its second argument is the List from keysOf, passed as Object.
     */
    private static StringBuilder appendEntries(Object first, Object second) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeBuilderOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15. The (List) cast matches the call site's List return type.
     */
    private static List keysOf(Object value) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeListOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 15 and 21.
     */
    private static MethodType typeListOfObject() {
        return MethodType.methodType(List.class, Object.class);
    }

    /**
     * Slot 16; the certificate arrives as Object.
     */
    private static void printValue(Object first, Object second) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17. The X509Certificate cast must match typeCertificateOfObject for invokeExact.
     */
    private static X509Certificate readCertificate(Object value) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeCertificateOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (X509Certificate) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by slots 17, 31 and 33.
     */
    private static MethodType typeCertificateOfObject() {
        return MethodType.methodType(X509Certificate.class, Object.class);
    }

    /**
     * Slot 18, a void two-argument call site.
     */
    private static void printHeader(Object first, Object second) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19, a void two-argument call site.
     */
    private static void printBlank(Object first, Object second) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20, a void two-argument call site.
     */
    private static void printBreak(Object first, Object second) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21 is separate from keysOf, so the two List helpers can link to different members.
     */
    private static List listEntries(Object value) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeListOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (List) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22, which prints the count line.
     */
    private static void printCount(Object first, Object second) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23, typed (Object)String.
     */
    private static String formatCount(Object value) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 24. The second parameter stays a primitive int so that the invokeExact signature
     * matches (Object,int)StringBuilder.
     */
    private static StringBuilder appendInt(Object first, int second) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeBuilderOfObjectInt(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Used only by slot 24; Integer.TYPE is the primitive int class.
     */
    private static MethodType typeBuilderOfObjectInt() {
        return MethodType.methodType(StringBuilder.class, Object.class, Integer.TYPE);
    }

    /**
     * Slot 25, called once per list entry.
     */
    private static void printItem(Object first, Object second) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 26, called once per list entry.
     */
    private static String formatItem(Object value) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 27; the entry arrives as Object.
     */
    private static StringBuilder appendList(Object first, Object second) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeBuilderOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 28, called once per list entry.
     */
    private static void printLine(Object first, Object second) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 29, called once per list entry.
     */
    private static String formatLine(Object value) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeStringOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30; the certificate from currentCertificate arrives as Object.
     */
    private static StringBuilder appendCertificate(Object first, Object second) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeBuilderOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 31, read again on every loop iteration.
     */
    private static X509Certificate currentCertificate(Object value) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeCertificateOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (X509Certificate) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 32, a void two-argument call site.
     */
    private static void printEnd(Object first, Object second) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfPair(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 33, read once after the loop.
     */
    private static X509Certificate finalCertificate(Object value) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeCertificateOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (X509Certificate) ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 34, reached only when every earlier step in main succeeded.
     */
    private static void disposeKey(Object value) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35, reached only from main's catch block with the caught Exception.
     */
    private static void reportError(Object value) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36 is the highest slot. cells has 37 entries, so indices 0 to 36 are valid, and a new
     * helper needs both a new index and a larger array.
     */
    private static void cleanup(Object value) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36,
                        Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", typeVoidOfObject(),
                        ""),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            ((CallSite) linked.target()).getTarget().invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each resolved call site (or the linkage error it failed with) once per slot
    private static final class Linkage {
        /**
         * One entry per helper slot; compareAndSet in keep makes each slot write-once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(37);
        /**
         * A CallSite for helper slots, or the bootstrap MethodHandle for slot 1; it is null
         * whenever error is set.
         */
        final Object target;
        final LinkageError error;

        Linkage(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }

        /**
         * If two threads link the same slot at once, only the first store succeeds, and both read
         * that stored value back through cells.get, so every caller uses one result per slot. The
         * losing thread's freshly built Linkage is dropped.
         */
        static Linkage keep(int site, Object target, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(target, error));
            return cells.get(site);
        }

        /**
         * Rethrows the cached error on every call, so a failed slot stays failed for the life of
         * the class.
         */
        Object target() {
            if (this.error != null) {
                throw this.error;
            }
            return this.target;
        }

        /**
         * args are the lookup, name, type and encoded argument, in that order; args[2] must be the
         * MethodType the helper will later pass to invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object v = bootstrap.invokeWithArguments(args);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs from the requested type is rejected here,
                // so the mismatch surfaces at link time rather than at the first invokeExact.
                if (!((CallSite) v).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two arguments and whose first parameter is a
         * Lookup. Its result is passed through an identity handle for the class in args[2], so
         * invoke converts it to that type; for example, with int.class an Integer is unboxed, and
         * a wrong reference type throws ClassCastException, which becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError already present as the cause is returned as is. Otherwise the exception
         * type picks the error: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original cause when there is one, else to the exception
            // itself, so the stack trace keeps the reflective failure.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        // Rethrows any throwable without wrapping it
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is inferred as RuntimeException at each call site, so the compiler accepts checked
            // throwables, and the cast is erased and checks nothing. The method never returns; its
            // RuntimeException return type only lets callers write throw Linkage.pass(...), so the
            // compiler sees the helper end there.
            throw (T) t;
        }
    }

}
