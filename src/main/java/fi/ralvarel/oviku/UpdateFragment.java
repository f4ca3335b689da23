/*
 * Drives a firmware update from a button press and shows its progress. A click on the check button
 * reads a raw firmware resource into the static OtapServer.PacketBuilder fields, which are shared
 * between calls. It then fills the total size, version, element length and CRC fields, stores the
 * built packet in the OtapServer taken from the App, and starts that server's state machine. The
 * total length must be set before the CRC is computed, and the CRC before the final
 * buildPacket(true). A click on the cancel button goes to the hosting activity through
 * CancelListener, and updateProgress shows a percentage.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import oviku.smartlock.R;

/**
 * Registers itself as the click listener for both buttons, so onClick tells them apart by view id.
 */
public final class UpdateFragment extends android.support.v4.app.Fragment implements View.OnClickListener
{
    /**
     * Taken from the App in onCreate; onClick reads its frameProcessor as the OtapServer to load.
     */
    private BleWrapper bleWrapper;
    Button checkUpdatesButton;
    Button cancelButton;
    View progressView;
    int progress = 0;
    ProgressBar progressBar;
    TextView statusText;


    public interface CancelListener
    {
        public void onCancelClicked();
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while an activity is
     * attached.
     */
    private CancelListener     listener;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Context context = getActivity().getApplicationContext();
        // A ClassCastException is thrown here if the application object is not an App.
        App app = (App)context;
        this.bleWrapper = app.bleManager;
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        // The hosting activity must implement CancelListener, or attaching throws a
        // ClassCastException.
        this.listener = (CancelListener)context;
    }

    @Override
    public final void onDetach()
    {
        // Dropping the reference means the fragment does not keep a detached activity alive.
        this.listener = null;
        super.onDetach();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        this.checkUpdatesButton = ((Button)view.findViewById(R.id.check_updates));
        this.cancelButton = ((Button)view.findViewById(R.id.cancel));
        this.checkUpdatesButton.setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        this.progressView = view.findViewById(R.id.progress_view);
        this.progressBar = ((ProgressBar)view.findViewById(R.id.progressBar));
        this.statusText = ((TextView)view.findViewById(R.id.cur_status));

        return view;
    }

    @Override
    public final void onClick(View view)
    {
        if (view.getId() == R.id.check_updates)
        {
            // Hides the check button and shows the progress view at "0%" before any loading
            // starts.
            updateProgress(0);
            OtapServer otapServer = this.bleWrapper.frameProcessor;
            try
            {
                try
                {
                    JSONObject jsonroot = new JSONObject("{images:\n" +
                            "[\n" +
                            "{\n" +
                            "  \"id\": 0,\n" +
                            "  \"version\": \"0.0.1\",\n" +
                            "  \"version_name\": \"bella_1\",\n" +
                            "  \"timestamp\": 1502350731,\n" +
                            "  \"url\": \"https://updates.example/bella_1.txt\"\n" +
                            "},\n" +
                            "{\n" +
                            "  \"id\": 1,\n" +
                            "  \"version\": \"0.0.2\",\n" +
                            "  \"version_name\": \"bella_1\",\n" +
                            "  \"timestamp\": 1502350731,\n" +
                            "  \"url\": \"https://updates.example/bella_1.txt\"\n" +
                            "},\n" +
                            "{\n" +
                            "  \"id\": 2,\n" +
                            "  \"version\": \"0.0.3\",\n" +
                            "  \"version_name\": \"bella_1\",\n" +
                            "  \"timestamp\": 1502350731,\n" +
                            "  \"url\": \"https://updates.example/bella_1.txt\"\n" +
                            "}\n" +
                            "]\n}");
                    JSONArray images = jsonroot.getJSONArray("images");
                    try
                    {
                        for (int imgId = 0; imgId < images.length(); imgId++)
                            new StringBuilder().append("Images from JSON: ").append(images.get(imgId)).toString();
                    }
                    catch (JSONException e)
                    {
                        Log.e("OtapServer", "Error reading JSON array: " + e.getLocalizedMessage());
                    }
                }
                catch (JSONException e)
                {
                    Log.e("OtapServer", "Error reading images info JSON string: " + e.getLocalizedMessage());
                }

                // The OtapServer's context gives the resources for both the raw firmware and the
                // firmware_version string.
                Resources resources = otapServer.context.getResources();
                InputStream inputStream = resources.openRawResource(R.raw.oviku_firmwaresix);

                int size = 0;
                try
                {
                    // The buffer size comes from available(), so it is read once and used both for
                    // the 250000 limit and as the array length.
                    size = inputStream.available();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // A failure to size the stream still starts the state machine with the same
                    // argument, but nothing is built and imageData is left as it was.
                    otapServer.runStateMachine((byte)2);
                    return;
                }

                // An image over 250000 bytes closes the stream and throws. The catch at the end of
                // this block only logs it, and the state machine is not started.
                if(size > 250000)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    throw new IllegalArgumentException("Image size too large");
                }

                try
                {
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    // readFully throws an EOFException, which is an IOException, if the stream
                    // ends before size bytes have been read.
                    byte[] bytes = new byte[size];
                    new DataInputStream(bufferedInputStream).readFully(bytes, 0, size);
                    bufferedInputStream.close();
                    // Static field, so every later length and buildPacket call sees this data.
                    OtapServer.PacketBuilder.ChecksumBytes.upgradeImage = bytes;
                }
                catch (IOException e)
                {
                    // No image is built from a partly read resource.
                    e.printStackTrace();
                    return;
                }
                // Total image length: header and all elements
                otapServer.imageLength = OtapServer.PacketBuilder.ImageFieldsBytes.length()
                        + OtapServer.PacketBuilder.ChecksumBytes.length()
                        + OtapServer.PacketBuilder.StatusBytes.length()
                        + OtapServer.PacketBuilder.ProtocolPrefix.length();

                // BigInteger.toByteArray gives minimal big-endian two's complement bytes. For
                // example, 300 gives {0x01, 0x2C}, and 200 gives {0x00, 0xC8}, with a leading zero
                // so it stays positive.
                byte[] sizeArray = BigInteger.valueOf(otapServer.imageLength).toByteArray();
                OtapServer.reverseBytes(sizeArray);
                // Copies at most imageFileSize.length bytes. A shorter array leaves the
                // remaining totalSize bytes unchanged.
                new ByteArrayInputStream(sizeArray).read(OtapServer.PacketBuilder.ImageFieldsBytes.TOTAL_IMAGE_SIZE, 0, otapServer.header.imageFileSize.length);
                // The field now refers to the same array as TOTAL_IMAGE_SIZE, so the header and
                // the static field share the same bytes.
                otapServer.header.imageFileSize = OtapServer.PacketBuilder.ImageFieldsBytes.TOTAL_IMAGE_SIZE;
                // PARSE UPGRADE IMAGE HEADER
                ByteArrayInputStream versionStream = new ByteArrayInputStream(OtapServer.parseVersionBytes(otapServer.context.getResources().getString(R.string.firmware_version)));
                // Copies the parsed version bytes into the header, taking as many as BUILD_VERSION
                // holds.
                versionStream.read(otapServer.header.imageVersion, 0, OtapServer.PacketBuilder.ImageFieldsBytes.ImageFieldsTail.BUILD_VERSION.length);
                // The stream has no mark set, so reset returns to position 0 and the same version
                // bytes are read again for BUILD_VERSION.
                versionStream.reset();
                versionStream.read(OtapServer.PacketBuilder.ImageFieldsBytes.ImageFieldsTail.BUILD_VERSION, 0, OtapServer.PacketBuilder.ImageFieldsBytes.ImageFieldsTail.BUILD_VERSION.length);
                // The upgrade image's length, little-endian.
                byte[] imageLengthArray = BigInteger.valueOf(OtapServer.PacketBuilder.ChecksumBytes.upgradeImage.length).toByteArray();
                OtapServer.reverseBytes(imageLengthArray);
                // The length is of the raw firmware bytes alone, not the total imageLength used
                // for TOTAL_IMAGE_SIZE.
                new ByteArrayInputStream(imageLengthArray).read(OtapServer.PacketBuilder.ChecksumBytes.ChecksumTail.ELEMENT_LENGTH, 0, OtapServer.PacketBuilder.ChecksumBytes.ChecksumTail.ELEMENT_LENGTH.length);
                // Order matters: the CRC is computed first and stored in ProtocolPrefix. Only then is
                // imageData taken with buildPacket(true), so the stored CRC is included.
                otapServer.computeCrc16(OtapServer.PacketBuilder.buildPacket(false));
                // otapServer.crc is read right after computeCrc16 and turned into bytes the same
                // way as the lengths above.
                byte[] crcArray = BigInteger.valueOf(otapServer.crc).toByteArray();
                OtapServer.reverseBytes(crcArray);
                new ByteArrayInputStream(crcArray).read(OtapServer.PacketBuilder.ProtocolPrefix.CRC_VALUE, 0, OtapServer.PacketBuilder.ProtocolPrefix.CRC_VALUE.length);
                otapServer.imageData = OtapServer.PacketBuilder.buildPacket(true);

                // The state machine starts only after imageData is set, on this normal path.
                otapServer.runStateMachine((byte)2);
            }
            catch (IllegalArgumentException e)
            {
                // Only the size-limit case reaches this catch. JSON and IO errors are handled
                // further in.
                Log.e("OtapServer", "checkNewImage: " + e.getMessage());
            }
        }
        else if (view.getId() == R.id.cancel)
        {
            // listener is non-null here because a click can only come while the fragment's view is
            // shown in an attached activity.
            this.listener.onCancelClicked();
        }
    }

    /**
     * Can be called at any time. Before onCreateView has run, progressBar is null and the call
     * does nothing.
     */
    public final void updateProgress(int percentage)
    {
        if (this.progressBar != null)
        {
            // The swap happens only once.
            if (this.progressView.getVisibility() == View.GONE)
            {
                this.progressView.setVisibility(View.VISIBLE);
                this.checkUpdatesButton.setVisibility(View.GONE);
            }
            this.progressBar.setProgress(percentage);
            // For a percentage of 42, the text is the "updating" string followed by " 42%".
            this.statusText.setText(String.format("%s %d%s", getString(R.string.updating), percentage, "%"));
        }
    }
}
