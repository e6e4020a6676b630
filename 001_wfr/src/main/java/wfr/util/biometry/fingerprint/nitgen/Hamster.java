/*
 * Captures one fingerprint through a native fingerprint library bound with JNA and keeps the
 * result as a text-encoded template. capture runs these steps in order: it initializes the
 * library, opens the auto-detected device, captures with an enroll or audit purpose, and converts
 * the returned FIR handle to text stored in lastFIRText. Nested finally blocks then release what
 * was acquired in reverse order: free the FIR handle, close the device, terminate the library. A
 * capture callback copies the image buffer into lastFIRImage, so both fields are state shared
 * between capture and the getters.
 */
package wfr.util.biometry.fingerprint.nitgen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.List;

import unnamed.a;

import wfr.util.biometry.Driver;

public class Hamster extends Driver {

    /**
     * Text template from the most recent successful capture. It starts empty, so getLastFIRText
     * returns "" before any capture. It keeps its old value when capture throws before the text
     * conversion step.
     */
    private String lastFIRText = "";
    /**
     * Written only by the capture callback installed in capture, which stores the image buffer the
     * library passes to it.
     */
    private String lastFIRImage = "";

    /**
     * JNA binds each method below to the native function with the same name. The constants mirror
     * native values, with error codes grouped by base: general errors from 0, device from 0x100,
     * UI from 0x200 and search from 0x300.
     */
    private interface NBioBSP extends Library {

        int NBioAPIERROR_NSEARCH_MEM_OVERFLOW = 0x304;
        byte NBioAPI_FIR_FORM_TEXTENCODE = 4;  // for NBioAPI_FIR_FORM
        int NBioAPI_FIR_SECURITY_LEVEL_NORMAL = 5;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPI_FIR_SECURITY_LEVEL_ABOVE_NORMAL = 6;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPI_FIR_SECURITY_LEVEL_HIGH = 7;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPIERROR_DEVICE_BRIGHTNESS = 0x105;
        int NBioAPI_FIR_SECURITY_LEVEL_HIGHER = 8;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPIERROR_EXTRACTION_OPEN_FAIL = 7;
        int NBioAPIERROR_ENCRYPTED_DATA_ERROR = 12;
        int NBioAPIERROR_VERIFICATION_OPEN_FAIL = 8;
        int NBioAPI_FIR_SECURITY_LEVEL_LOWER = 2;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPIERROR_CAPTURE_TIMEOUT = 0x203;
        short NBioAPI_FIR_PURPOSE_IDENTIFY = 2;
        int NBioAPIERROR_INVALID_POINTER = 2;
        int NBioAPIERROR_ALREADY_PROCESSED = 6;
        int NBioAPIERROR_DEVICE_ALREADY_OPENED = 0x103;
        short NBioAPI_DEVICE_ID_FDU11_0 = 4;
        short NBioAPI_DEVICE_ID_FSC01_0 = 5;
        int NBioAPI_FALSE = 0;
        int NBioAPI_FIR_SECURITY_LEVEL_BELOW_NORMAL = 4;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPIERROR_NSEARCH_INIT_FAIL = 0x303;
        int NBioAPI_FIR_SECURITY_LEVEL_HIGHEST = 9;  // for NBioAPI_FIR_SECURITY_LEVEL
        int NBioAPIERROR_DEVICE_CONTRAST = 0x106;
        int NBioAPIERROR_DEVICE_NOT_OPENED = 0x104;
        int NBioAPIERROR_FUNCTION_FAIL = 4;
        int NBioAPIERROR_INIT_IDENTIFYQUALITY = 0x68;
        int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL = 11;
        short NBioAPI_DEVICE_ID_NONE = 0;
        int NBioAPIERROR_NSEARCH_OPEN_FAIL = 0x302;
        int NBioAPIERROR_NSEARCH_IDENTIFY_FAIL = 0x309;
        int NBioAPIERROR_BASE_GENERAL = 0;
        int NBioAPIERROR_MUST_BE_PROCESSED_DATA = 10;
        int NBioAPIERROR_INIT_MAXFINGER = 100;
        short NBioAPI_FIR_PURPOSE_AUDIT = 6;
        int NBioAPIERROR_INIT_SECURITYLEVEL = 0x69;
        int NBioAPIERROR_BASE_DEVICE = 0x100;
        int NBioAPIERROR_NSEARCH_SAVE_DB = 0x305;
        int NBioAPIERROR_BASE_UI = 0x200;
        int NBioAPIERROR_DATA_PROCESS_FAIL = 9;
        short NBioAPI_FIR_PURPOSE_VERIFY = 1;
        int NBioAPIERROR_INIT_ENROLLQUALITY = 0x66;
        int NBioAPIERROR_NSEARCH_LOAD_DB = 0x306;
        int NBioAPI_FIR_SECURITY_LEVEL_LOWEST = 1;  // for NBioAPI_FIR_SECURITY_LEVEL
        short NBioAPI_DEVICE_ID_FDP02_0 = 1;
        int NBioAPIERROR_INIT_SAMPLESPERFINGER = 101;
        int NBioAPIERROR_WRONG_DEVICE_ID = 0x102;
        int NBioAPIERROR_NSEARCH_LICENSE_LOAD = 0x30a;
        int NBioAPIERROR_NSEARCH_OVER_LIMIT = 0x308;
        byte NBioAPI_FIR_FORM_FULLFIR = 3;
        int NBioAPI_TRUE = 1;
        int NBioAPIERROR_USER_BACK = 0x202;
        int NBioAPI_FIR_SECURITY_LEVEL_LOW = 3;  // for NBioAPI_FIR_SECURITY_LEVEL
        short NBioAPI_WINDOW_STYLE_POPUP = 0;  // for WindowStyle
        int NBioAPIERROR_INVALID_HANDLE = 1;
        int NBioAPI_DEVICE_NAME_FDP02 = 1;
        short NBioAPI_DEVICE_ID_FDU01_0 = 2;
        short NBioAPI_DEVICE_ID_OSU02_0 = 3;  // for nDeviceID
        int NBioAPIERROR_INVALID_DEVICE_ID = 0x101;
        int NBioAPI_WINDOW_STYLE_TOPMOST = 0x20000;  // 다른 모든 윈도우의 맨 위에 윈도우를 출력
        short NBioAPI_FIR_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY = 4;
        int NBioAPIERROR_INVALID_TYPE = 3;
        short NBioAPI_WINDOW_STYLE_CONTINUOUS = 2;
        int NBioAPIERROR_DEVICE_GAIN = 0x107;
        int NBioAPIERROR_INIT_VERIFYQUALITY = 0x67;
        byte NBioAPI_FIR_FORM_HANDLE = 2;
        int NBioAPIERROR_NSEARCH_LICENSE_EXPIRED = 0x30c;
        int NBioAPIERROR_NSEARCH_LICENSE_KEY = 0x30b;
        int NBioAPIERROR_NSEARCH_INVALD_TEMPLATE = 0x307;
        short NBioAPI_FIR_PURPOSE_UPDATE = 7;
        int NBioAPI_MAX_DEVICE = 0xfe;
        int NBioAPIERROR_BASE_NSEARCH = 0x300;
        int NBioAPIERROR_DEVICE_OPEN_FAIL = 0x100;
        short NBioAPI_WINDOW_STYLE_INVISIBLE = 1;
        int NBioAPIERROR_NONE = 0;
        int NBioAPIERROR_NSEARCH_DUPLICATED_ID = 0x30d;
        short NBioAPI_FIR_PURPOSE_ENROLL = 3;
        int NBioAPIERROR_USER_CANCEL = 0x201;
        short NBioAPI_FIR_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY = 5;
        int NBioAPI_DEVICE_NAME_FDU01 = 2;
        int NBioAPIERROR_INIT_MAXCANDIDATE = 0x301;
        int NBioAPI_WINDOW_STYLE_NO_TOPMOST = 0x80000;
        int NBioAPI_WINDOW_STYLE_NO_WELCOME = 0x40000;  // 팝업 윈도우가 처음에 뜨는 Welcome 을 Display 하지 않습니다.
        short NBioAPI_DEVICE_ID_AUTO_DETECT = 255;
        int NBioAPI_WINDOW_STYLE_NO_FPIMG = 0x10000;  // Display fingerprint image 를 사용하지 않습니다.
        int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED = 0x05;

        /**
         * Loaded once, when the interface is first used. The library name passed to the loader
         * depends on whether the platform is Windows.
         */
        NBioBSP INSTANCE = Native.loadLibrary(Platform.isWindows() ?
            a.a("") : a.a(""), NBioBSP.class);

        /**
         * Writes the new FIR handle into retData and returns an error code, where
         * NBioAPIERROR_NONE means success.
         */
        int NBioAPI_Capture(int DeviceID, short nPurpose, IntByReference retData, int Timeout, IntByReference AuditData, NBioAPI_WINDOW_OPTION WinOpt);
        /**
         * Writes the library handle into phDevice. Every later call takes that handle as its first
         * argument.
         */
        int NBioAPI_Init(IntByReference phDevice);
        int NBioAPI_OpenDevice(int nHandle, short nDeviceID);
        int NBioAPI_Enroll(int nHandle, IntByReference InitEnrollInfo, IntByReference RetData, NBioAPI_FIR_PAYLOAD UserData, int Timeout, IntByReference AuditData, NBioAPI_WINDOW_OPTION Option);
        int NBioAPI_GetTextFIRFromHandle(int nHandle, int FIRHandle, NBioAPI_FIR_TEXTENCODE TextFIR, boolean bSelectPos);
        int NBioAPI_CloseDevice(int nHandle, short nDeviceID);
        int NBioAPI_FreeFIRHandle(int nHandle, int FIRHandle);
        int NBioAPI_Terminate(int nHandle);
        int NBioAPI_NBioBSPToImage(int nHandle, NBioAPI_INPUT_FIR InputFIR, NBioAPI_EXPORT_AUDIT_DATA AuditData);

        /**
         * Both callback types extend StdCallCallback so that JNA uses the stdcall convention for
         * them on Windows.
         */
        interface NBioAPI_WINDOW_CALLBACK_1 extends StdCallLibrary.StdCallCallback {
            short callback(NBioAPI_WINDOW_CALLBACK_PARAM_1 pParam, Pointer context);
        }

        interface NBioAPI_WINDOW_CALLBACK_0 extends StdCallLibrary.StdCallCallback {
            int callback(NBioAPI_WINDOW_CALLBACK_PARAM_0 pParam, Pointer context);
        }

        class NBioAPI_WINDOW_CALLBACK_PARAM_1 extends Structure {
            public int dwResult;
            public Pointer lpReserved;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_WINDOW_CALLBACK_PARAM_0 extends Structure {
            public int dwQuality;
            public String lpImageBuf;
            public Pointer lpReserved;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_AUDIT_DATA extends Structure {
            public int Length;
            /**
             * JNA lays a Structure array field out inline, so this length-1 array embeds exactly
             * one image record in the native layout.
             */
            public NBioAPI_IMAGE_DATA[] Image = new NBioAPI_IMAGE_DATA[1];
            public byte FingerID;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_FIR_TEXTENCODE extends Structure {
            public boolean IsWideChar;
            public String TextFIR;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_IMAGE_DATA extends Structure {
            public int Length;
            public String Data;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        /**
         * All members share the same storage, so only one of them holds a meaningful value at a
         * time.
         */
        class InputFirUnion extends Union {
            public NBioAPI_FIR_TEXTENCODE TextFIR;
            public Pointer FIR;
            public Integer FIRinBSP;
        }

        class NBioAPI_CALLBACK_INFO_0 extends Structure {
            public int CallBackType;
            public Pointer UserCallBackParam;
            public NBioAPI_WINDOW_CALLBACK_0 CallBackFunction;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_CALLBACK_INFO_1 extends Structure {
            public int CallBackType;
            public Pointer UserCallBackParam;
            public NBioAPI_WINDOW_CALLBACK_1 CallBackFunction;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_WINDOW_OPTION_2 extends Structure {
            /**
             * JNA maps Java char to the native wide character type, so each of these arrays
             * occupies wide characters in native memory.
             */
            public char[] FPForeColor = new char[3];
            public char[] FPBackColor = new char[3];
            public char[] DisableFingerForEnroll = new char[10];
            public int[] Reserved1 = new int[4];
            public Pointer Reserved2;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_WINDOW_OPTION extends Structure {
            public int Length;
            /**
             * Combine the NBioAPI_WINDOW_STYLE_* values with bitwise OR. For example, POPUP (0) |
             * NO_WELCOME (0x40000) gives 0x40000, a popup that skips the welcome screen.
             */
            public int WindowStyle;  // bitwise field
            public String CaptionMsg;
            public NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo;
            public NBioAPI_CALLBACK_INFO_1 FinishCallBackInfo;
            @SuppressWarnings("unused")
            public int ParentWnd;
            @SuppressWarnings("unused")
            public String CancelMsg;
            public int FingerWnd;
            public NBioAPI_WINDOW_OPTION_2 Option2;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_EXPORT_AUDIT_DATA extends Structure {
            public int Length;
            public byte FingerNum;
            public byte SamplesPerFinger;
            public int ImageWidth;
            public int ImageHeight;
            public int Reserved2;
            public NBioAPI_AUDIT_DATA[] AuditData = new NBioAPI_AUDIT_DATA[1];

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_INPUT_FIR extends Structure {
            public byte Form;
            public IntByReference InputFir;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }

        class NBioAPI_FIR_PAYLOAD extends Structure {
            public int Length;
            public String Data;

            @Override
            protected List getFieldOrder() {
                return null;
            }
        }
    }

    /**
     * Returns an empty string regardless of any capture.
     */
    @Override
    public String getLastFIRImage() {
        return "";
    }

    /**
     * Returns the text template from the last successful capture, or "" if none has succeeded yet.
     */
    @Override
    public String getLastFIRText() {
        return lastFIRText;
    }

    /**
     * verifyOrEnroll equal to 1 selects the enroll purpose and any other value selects audit. A
     * timeout of 0 is sent as -1. Returns true only when open, capture and close all succeed;
     * otherwise it throws BiometricDriverError.
     */
    @Override
    public boolean capture(int verifyOrEnroll, int timeout) throws BiometricDriverError {

        // Asks JNA to turn native memory faults into Java errors where the platform supports it.
        // This is a JVM-wide setting, not limited to this call.
        Native.setProtected(true);

        IntByReference hDevice = new IntByReference();

        int error;

        // Initialize the library
        NBioBSP.INSTANCE.NBioAPI_Init(hDevice);
        // This is the library handle from Init, not a device ID. It is passed to every later call,
        // including Terminate.
        int deviceHandle = hDevice.getValue();

        // A timeout of 0 is passed to the library as -1
        if(timeout == 0) {
            // For example, capture(1, 0) hands -1 to NBioAPI_Capture, while capture(1, 5000)
            // passes 5000 unchanged.
            timeout = -1;
        }

        // Call the capture function
        try {

            // Open the device
            error = NBioBSP.INSTANCE.NBioAPI_OpenDevice(deviceHandle, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT);
            // A failed open skips the capture and handle steps, but the outer finally still
            // terminates the library.
            if (error != NBioBSP.NBioAPIERROR_NONE) {
                throw new BiometricDriverError(a.a(""));
            }

            try {
                // Set to 0 before capturing, so the inner finally frees handle 0 when the capture
                // fails before retData is read.
                int firHandle = 0;
                // Apart from the capture callback, every field of the window option keeps its
                // default value.
                NBioBSP.NBioAPI_WINDOW_OPTION stWindowOption = new NBioBSP.NBioAPI_WINDOW_OPTION();

                try {
                    final IntByReference retData = new IntByReference();
                    NBioBSP.NBioAPI_CALLBACK_INFO_0 stCallBackInfo = new NBioBSP.NBioAPI_CALLBACK_INFO_0();
                    stCallBackInfo.UserCallBackParam = null;
                    stCallBackInfo.CallBackType = 0;
                    // This anonymous callback stays referenced through stWindowOption for the
                    // whole native call. That reference prevents it from being garbage-collected
                    // while the library may still invoke it.
                    stCallBackInfo.CallBackFunction = new NBioBSP.NBioAPI_WINDOW_CALLBACK_0() {
                        @Override
                        public int callback(NBioBSP.NBioAPI_WINDOW_CALLBACK_PARAM_0 pParam, Pointer context) {
                            lastFIRImage = pParam.lpImageBuf;
                            return 0;
                        }
                    };
                    stWindowOption.CaptureCallBackInfo = stCallBackInfo;
                    
                    // Traced: verifyOrEnroll 0 or 2 keeps AUDIT (6), while 1 switches to ENROLL
                    // (3).
                    short purpose = NBioBSP.NBioAPI_FIR_PURPOSE_AUDIT;
                    if(verifyOrEnroll == 1) {
                        purpose = NBioBSP.NBioAPI_FIR_PURPOSE_ENROLL;
                    }

                    IntByReference auditData = new IntByReference();

                    // On failure, the numeric library error code is concatenated into the
                    // exception message.
                    error = NBioBSP.INSTANCE.NBioAPI_Capture(deviceHandle, purpose, retData, timeout, auditData, stWindowOption);

                    if (error != NBioBSP.NBioAPIERROR_NONE) {
                        throw new BiometricDriverError(a.a("")
                            .concat(String.valueOf(error))
                            .concat(a.a("")));
                    }

                    // The FIR handle stays owned by the library until NBioAPI_FreeFIRHandle
                    // releases it.
                    firHandle = retData.getValue();

                    // Get the FIR text
                    NBioBSP.NBioAPI_FIR_TEXTENCODE textFIR = new NBioBSP.NBioAPI_FIR_TEXTENCODE();
                    // JNA reads the structure back from native memory after the call, which fills
                    // TextFIR. The return code of this call is not checked.
                    NBioBSP.INSTANCE.NBioAPI_GetTextFIRFromHandle(deviceHandle, firHandle, textFIR, false);

                    // This is the only place lastFIRText changes.
                    lastFIRText = textFIR.TextFIR;

                } finally {
                    // Runs whether or not the text conversion succeeded, and frees the handle
                    // before the device is closed.
                    NBioBSP.INSTANCE.NBioAPI_FreeFIRHandle(deviceHandle, firHandle);
                }

            } finally {
                // Close the device
                error = NBioBSP.INSTANCE.NBioAPI_CloseDevice(deviceHandle, NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT);

                // A close failure raises BiometricDriverError even when the capture itself
                // succeeded.
                if (error != NBioBSP.NBioAPIERROR_NONE) {
                    throw new BiometricDriverError(a.a(""));
                }
            }
        } finally {
            // Runs on every path once Init has been called, including when the device fails to
            // open.
            NBioBSP.INSTANCE.NBioAPI_Terminate(deviceHandle);
        }

        // Reached only when open, capture and close all succeeded.
        return true;
    }
}
