/*
 * Checks an app license against a web service named in the application descriptor and keeps the
 * result on the device. The constructor builds the inner canvas. The canvas reads descriptor
 * properties into a query URL and loads the saved status, last verification time and first-seen
 * time from a record store. checkLicense forwards to verify, which starts a background thread when
 * the status is not licensed or the last check is over a day old. That thread may take over the
 * display, requests the URL, maps the X-MRC-LicenseCode header onto the shared status byte, saves
 * the state and restores the previous screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class LicenseChecker {

	private LicenseScreen screen = null;
	private License license = null;
	/**
	 * Progress step set by showPhase: 0 connecting, 1 retrieving, 2 validating, 3 and 4 finishing;
	 * -1 before any step has run.
	 */
	private byte phase = -1;
	private MIDlet midlet = null;
	// 0: licensed, 1: trial, 2: expired, -1: blocked or not yet known
	public byte status = -1;
	/**
	 * When false, the checker never touches the display and only updates status.
	 */
	private boolean showScreen = false;

	/**
	 * Throws LicenseException when any of the three required descriptor properties is missing,
	 * because the canvas that reads them is built here.
	 */
	public LicenseChecker(MIDlet midlet, boolean showScreen)
			throws LicenseException {
		this.midlet = midlet;
		this.showScreen = showScreen;
		this.screen = new LicenseScreen();
	}

	/**
	 * Verifies the current license, starting the verification thread when
	 * needed.
	 * 
	 * @param wait
	 *            if true, blocks until the verification thread has finished
	 * @return true if the current license status counts as valid
	 */
	public final boolean checkLicense(boolean wait) {
		// When wait is false the thread may still be running, so the result can reflect the status
		// from before this check completes.
		return (this.screen != null) ? this.screen.verify(wait) : false;
	}

	/**
	 * Canvas that shows the verification progress and runs the check in a
	 * background thread.
	 */
	private final class LicenseScreen extends FixedSizeCanvas implements
			Runnable {
		/**
		 * Milliseconds of the last recorded verification outcome; -1 until one is recorded or
		 * loaded.
		 */
		private long lastVerified = -1;

		/**
		 * Set to lastVerified on save when not positive; handleBlocked measures its 24-hour window
		 * from this value.
		 */
		private long firstSeen = -1;

		private String carrierDeviceId = null;

		private String verifyUrl = null;

		/**
		 * Non-null while a verification thread runs; verify starts a new thread only when this is
		 * null, and run clears it at the end.
		 */
		private Thread worker = null;

		private boolean stopped = false;

		private int bannerHeight = 32;

		private Image icon = null;

		private String statusText = null;

		private String appId = null;

		/**
		 * -1 after a SecurityException, -2 after any other failure or a non-200 reply, otherwise
		 * the license header value.
		 */
		private int responseCode = -2;

		private HttpConnection connection = null;

		/**
		 * Decided by verify; when false, run skips the network request, the status mapping and the
		 * save.
		 */
		private boolean verifyEnabled = true;

		public LicenseScreen() throws LicenseException {
			this.verifyUrl = (String) getMidlet(LicenseChecker.this)
					.getAppProperty("MRC-VerifyUrl");
			if (this.verifyUrl == null) {
				throw new LicenseException("MRC-VerifyUrl");
			}

			this.carrierDeviceId = getMidlet(LicenseChecker.this)
					.getAppProperty("CarrierDeviceId");
			if (this.carrierDeviceId == null) {
				throw new LicenseException(
						"CarrierDeviceId");
			}

			this.appId = getMidlet(LicenseChecker.this).getAppProperty(
					"QPassId");
			if (this.appId == null) {
				throw new LicenseException("QPassId");
			}

			// For appId A and device id D this appends ?appId=A&subid=D&apiVer=1.0.3 to the base
			// URL.
			this.verifyUrl = this.verifyUrl + "?appId=" + this.appId + "&subid="
					+ this.carrierDeviceId + "&apiVer=" + 1
					+ "." + 0 + "."
					+ 3;

			// On a first run nothing loads, so the record written is status -1 with both times -1.
			loadState();
			// write the loaded state back right away
			saveState();

			// The banner size depends on the screen height, so it is only measured when the screen
			// will be shown.
			if (isShowScreen(LicenseChecker.this)) {
				measureBanner();
			}
		}

		/**
		 * Being synchronized, two callers cannot both find worker null and start two threads; the
		 * parameter only decides whether the caller waits for the thread.
		 */
		public synchronized final boolean verify(boolean usingDIDType) {

			Thread t = this.worker;

			long currentTime = System.currentTimeMillis();
			boolean verify = false;
			try {

				if (getStatus(LicenseChecker.this) == 0
						&& currentTime < (this.lastVerified + 86400000L)) {
					// licensed and verified within the last day
					verify = getLicense(LicenseChecker.this) != null;
					this.verifyEnabled = false;
					// the JAD can force a verification
					String val = getMidlet(LicenseChecker.this)
							.getAppProperty(
									"MRC-AllwaysVerify");
					if (val != null
							&& (val.equals("true") || val.equals("TRUE"))) {
						this.verifyEnabled = true;
						verify = true;
					}
				} else {
					// not licensed, or the last verification is more than a
					// day old
					this.verifyEnabled = true;
					verify = true;
				}

				if (verify) {
					if (this.worker == null) {
						t = this.worker = new Thread(this);
						this.worker.start();
						// Gives the new thread a chance to start before this call goes on.
						Thread.yield();
					}
					// Because t was read before the check, a caller passing true also waits for a
					// thread started by an earlier call.
					if (t != null && usingDIDType) {
						t.join();
					}
				}
			} catch (Exception e) {
			}
			// Exceptions, including an interrupted join, are swallowed; the result is read from
			// the status as it stands now.
			return isValid();
		}

		/**
		 * A 60-pixel icon gives 64; a 70-pixel icon gives 74, cut to 64 on screens 128 pixels tall
		 * or less. Without an icon the height is 32 on taller screens and 64 otherwise.
		 */
		private void measureBanner() {
			try {
				this.icon = loadIcon();
				if (this.icon != null) {
					this.bannerHeight = this.icon.getHeight() + 4;

					// cap tall icons on small screens
					if (this.bannerHeight > 68 && getHeight() <= 128) {
						this.bannerHeight = 64;
					}
				} else {
					this.bannerHeight = getHeight() > 128 ? 32 : 64;
				}
			} catch (Exception e) {
			}
		}

		/**
		 * For a MIDlet-1 value of "App,/i.png,Main", x2 is 3 and the text between the first two
		 * commas, /i.png, becomes the icon path. Any failure, including fewer than two commas,
		 * returns null.
		 */
		private Image loadIcon() {
			Image icon = null;
			String iconFn = null;
			try {
				iconFn = (String) getMidlet(LicenseChecker.this).getAppProperty(
						"MIDlet-Icon");
				if (iconFn == null) {
					String v1 = getMidlet(LicenseChecker.this).getAppProperty(
							"MIDlet-1");
					if (v1 != null) {
						// the icon is the second comma separated entry
						int x2;
						x2 = v1.indexOf(",");
						iconFn = v1.substring(x2 + 1, v1.indexOf(",", x2 + 1));
					}
				}

				if (iconFn != null && iconFn.trim().length() != 0) {
					icon = Image.createImage(iconFn);
				}
			} catch (Exception e) {
			}
			return icon;
		}

		/**
		 * Writes one 17-byte record: the low byte of status, then lastVerified and firstSeen as
		 * longs. A new store gets addRecord, and an existing one has record id 1 overwritten.
		 */
		private void saveState() {
			RecordStore recordStore = null;
			DataOutputStream out = null;
			ByteArrayOutputStream baos = null;

			try {
				if ((recordStore = RecordStore.openRecordStore(
						"spoon_mrc",
						true)) != null) {

					baos = new ByteArrayOutputStream();
					out = new DataOutputStream(baos);

					out.write(getStatus(LicenseChecker.this));
					out.writeLong(this.lastVerified);
					// first seen defaults to the last verification time
					if (this.firstSeen <= 0) {
						this.firstSeen = this.lastVerified;
					}
					out.writeLong(this.firstSeen);

					if (recordStore.getNumRecords() <= 0) {
						recordStore.addRecord(baos.toByteArray(),
								0,
								baos.toByteArray().length);
					} else {
						recordStore.setRecord(1,
								baos.toByteArray(),
								0,
								baos.toByteArray().length);
					}

					// Each stream and the store are nulled after closing so the finally block does
					// not close them a second time.
					baos.close();
					baos = null;
					out.close();
					out = null;
					recordStore.closeRecordStore();
					recordStore = null;
				}

			} catch (Exception re) {
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e3) {
				}
				try {
					if (baos != null) {
						baos.close();
					}
				} catch (Exception e4) {
				}
				try {
					if (recordStore != null) {
						recordStore.closeRecordStore();
					}
				} catch (Exception e5) {
				}
			}
		}

		/**
		 * Opening with create set to false throws when the store does not exist, leaving the
		 * fields at their defaults; the read order must match saveState.
		 */
		private void loadState() {
			RecordStore recordStore = null;
			DataInputStream in = null;
			ByteArrayInputStream bais = null;
			try {

				if ((recordStore = RecordStore.openRecordStore(
						"spoon_mrc",
						false)) != null) {

					bais = new ByteArrayInputStream(recordStore.getRecord(1));
					in = new DataInputStream(bais);

					setStatus(LicenseChecker.this, in.readByte());
					this.lastVerified = in.readLong();
					this.firstSeen = in.readLong();

					in.close();
					in = null;
					bais.close();
					bais = null;
					recordStore.closeRecordStore();
					recordStore = null;
				}

			} catch (Exception re) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e3) {
				}
				try {
					if (bais != null) {
						bais.close();
					}
				} catch (Exception e4) {
				}
				try {
					if (recordStore != null) {
						recordStore.closeRecordStore();
					}
				} catch (Exception e5) {
				}
			}
		}

		/**
		 * The outcome is carried in responseCode; the returned string is never assigned and stays
		 * null. The rnd value makes each request URL different.
		 */
		private String fetchLicense() {
			String response = null;

			String verifyURI = this.verifyUrl + "&rnd="
					+ System.currentTimeMillis();
			try {

				showPhase((byte) 0);

				this.connection = (HttpConnection) Connector.open(verifyURI);
				if (this.connection != null) {
					((InputConnection) this.connection).openDataInputStream();

					this.responseCode = this.connection.getResponseCode();
				}

				showPhase((byte) 1);

				// Only a 200 reply reads the header; a missing header gives -2, as does any other
				// status code.
				this.responseCode = this.responseCode == 200 ? 
						this.connection.getHeaderFieldInt("X-MRC-LicenseCode", -2) : -2;

			} catch (SecurityException se) {
				this.responseCode = -1;
			} catch (Exception e) {
				// any exception means the request failed!
				this.responseCode = -2;
			} finally {
				// The connection is closed and cleared here, so cleanup normally finds it null.
				try {
					if (this.connection != null) {
						this.connection.close();
					}
					this.connection = null;
				} catch (Exception e3) {
					this.connection = null;
				}
			}

			return response;

		}

		public final void paint(Graphics graphics) {
			// y: horizontal text position, x: top of the banner
			int x = 0;
			int y = 0;
			boolean fitToScreen = false;
			y = getWidth() >> 1;

			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, getWidth(), getHeight());

			// The banner is centred vertically: on a 320-pixel screen with bannerHeight 32, x is
			// 160 - 16 - 1 = 143, the outline covers rows 143 to 176 and the fill starts at row
			// 144.
			x = (getHeight() >> 1) - (this.bannerHeight >> 1);
			x--;
			graphics.setColor(0x000000);
			graphics.drawRect(0, x, getWidth() - 1, this.bannerHeight + 1);

			graphics.setColor(0x000000);
			graphics.fillRect(1, x + 1, getWidth() - 1, this.bannerHeight);

			if (this.icon != null) {
				graphics.drawImage(this.icon, 1, x + 2, Graphics.TOP | Graphics.LEFT);
				if (this.statusText != null) {
					int tw = graphics.getFont().stringWidth(this.statusText);

					// icon on the left, text on the right
					int textLeft = this.icon.getWidth() + 1 + 2 + 2;

					if (getWidth() - textLeft < tw) {
						// doesn't fit centered, render left aligned next to the icon
						fitToScreen = true;
						y = textLeft - 1;
					}
				}
			}

			// always paint the status text
			if (this.statusText != null) {

				graphics.setColor(0xffffff);
				// The text top sits a quarter of the banner below its edge, minus 2; with
				// bannerHeight 64 that is 14 pixels below x.
				graphics.drawString(this.statusText,
						y,
						x + ((int) (this.bannerHeight >> 2)) - 2,
						fitToScreen ? (Graphics.LEFT | Graphics.TOP)
								: (Graphics.HCENTER | Graphics.TOP));
			}

		}

		public final void run() {
			javax.microedition.lcdui.Displayable previousScreen = null;
			Display d = null;
			long now = System.currentTimeMillis();
			try {
				if (isShowScreen(LicenseChecker.this) && !this.stopped) {
					// take over the display
					d = Display.getDisplay(getMidlet(LicenseChecker.this));
					// The current screen is remembered so it can be put back once the check
					// finishes.
					previousScreen = d.getCurrent();
					d.setCurrent(this);
                    repaint();
                    serviceRepaints();
				}
				if (!this.stopped && this.verifyEnabled /* need to do web access */) {
					fetchLicense();
				}

				if (!this.stopped) {
					showPhase((byte) 2);
				}

				if (isShowScreen(LicenseChecker.this) && !this.stopped && this.verifyEnabled) {
					repaint(); 
                    serviceRepaints();
				}

				if (!this.stopped && isShowScreen(LicenseChecker.this) && this.verifyEnabled) {
					repaint(); 
                    serviceRepaints();
				}

				// only commit a result when verification actually ran
				if (!this.stopped && this.verifyEnabled) {
					// Codes 900 to 903 come from the license header; -1 and -2 are set by
					// fetchLicense.
					switch (this.responseCode) {
						case 900 :
							// licensed!
							markLicensed(now);
							break;
						case 901 :
							// expired
							markExpired(now);
							break;
						case 902 :
							// trial
							markTrial(now);
							break;
						case 903 :
							// blocked!!!
							markBlocked(now);
							break;
						case -1 :
							// security exception
							handleBlocked(now);
							break;
						case -2 :
							// failed but didn't block, normal handling
						default :
							// A failed request leaves the status unchanged and sets lastVerified
							// only when none exists, which also gives saveState a firstSeen value.
							if (this.lastVerified <= 0) {
								this.lastVerified = now;
							}
							break;
					}
				}

				// Phase 3 has no text of its own; phase 4 shows the final message based on
				// isValid.
				showPhase((byte) 3);
				showPhase((byte) 4);

				if (!this.stopped && isShowScreen(LicenseChecker.this)) {
					repaint();
					serviceRepaints();
					// make sure the screen renders a bit...
					if (this.verifyEnabled) {
						Thread.sleep(100);
					} else {
						Thread.yield();
					}
					repaint(); 
                    serviceRepaints();
				}

				if (!this.stopped && this.verifyEnabled /* only save the state if verification ran */) {
					saveState();
				}

				if (isShowScreen(LicenseChecker.this)) {

					// keep the final status visible for two seconds
					repaint();
					serviceRepaints();
					// Sleeps for two seconds on this thread, so a caller that passed true to
					// verify waits this long too.
					Thread.sleep(2000);

					// restore the previous screen
					if (previousScreen != null) {
						d.setCurrent(previousScreen);
						repaint();
						serviceRepaints();
					}
				}
			} catch (Exception blah) {
			}
			// clear the thread!
			this.worker = null;

			cleanup();
		}

		private void markBlocked(long now) {
			this.lastVerified = now;
			// Status -1 is the same value used for not yet known.
			setStatus(LicenseChecker.this, (byte) -1);
		}

		/**
		 * Example: with firstSeen at T and now at T plus 25 hours, a -1 status becomes expired
		 * (2); any other status keeps its value and only lastVerified changes.
		 */
		private void handleBlocked(long now) {
			this.lastVerified = now;
			// only check for first seen, if we are blocked...
			if (getStatus(LicenseChecker.this) == -1) {
				// switch to expired mode once first seen is 24 hours or more ago
				if (this.firstSeen > 0 && (this.firstSeen + 86400000L) <= now) {
					markExpired(now);
				}
			}
		}

		private void cleanup() {
			try {
				System.gc();
				Thread.yield();
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (Exception e) {
			}
		}

		private void markLicensed(long now) {
			this.lastVerified = now;
			setStatus(LicenseChecker.this, (byte) 0);
		}

		/**
		 * Licensed (0) and -1 count as valid; trial (1) and expired (2) do not.
		 */
		private boolean isValid() {
			return getStatus(LicenseChecker.this) == 0 || 
				   getStatus(LicenseChecker.this) == -1;
		}

		/**
		 * The phase is always stored, but the text changes only when the screen is shown; phase 3
		 * and any unlisted value keep the previous text.
		 */
		private void showPhase(byte phase) {
			try {

				setPhase(LicenseChecker.this, phase);
				if (isShowScreen(LicenseChecker.this)) {
					switch (getPhase(LicenseChecker.this)) {
					case 0 :
						this.statusText = "Connecting...";
						break;
					case 1 :
						this.statusText = "Retrieving Data...";
						break;
					case 2 :
						this.statusText = "Validating License...";
						break;
					case 4 :
						if (isValid()) {
							this.statusText = "License Valid";
						} else {
							this.statusText = "Invalid License";
						}
						break;
					}
				}
			} catch (Exception e) {
			}
		}

		private void markTrial(long now) {
			this.lastVerified = now;
			setStatus(LicenseChecker.this, (byte) 1);
		}

		private void markExpired(long now) {
			this.lastVerified = now;
			setStatus(LicenseChecker.this, (byte) 2);
		}
	}

	public static final MIDlet getMidlet(LicenseChecker licenseChecker) {
		return licenseChecker.midlet;
	}

	public static final boolean isShowScreen(LicenseChecker licenseChecker) {
		return licenseChecker.showScreen;
	}

	public static final byte getStatus(LicenseChecker licenseChecker) {
		return licenseChecker.status;
	}

	public static final License getLicense(LicenseChecker licenseChecker) {
		return licenseChecker.license;
	}

	public static final byte setStatus(LicenseChecker licenseChecker,
			byte status) {
		return licenseChecker.status = status;
	}

	public static final byte setPhase(LicenseChecker licenseChecker, byte phase) {
		return licenseChecker.phase = phase;
	}

	public static final byte getPhase(LicenseChecker licenseChecker) {
		return licenseChecker.phase;
	}

}
