/*
 * Shows a city map image rendered by a server and lets the user move a cursor, pan, zoom and
 * select objects on it. Key events move the cursor, or at the screen edge shift the view rectangle
 * in map units. When animation is enabled in settings, the pending change is first shown as a
 * preview built from the old image. A worker thread then waits one second without input before the
 * real request is sent, so a burst of keys leads to one request. parseResponse decodes the reply
 * and returns to map mode, while onError and cancelLoad roll back to the view that saveToTable
 * stored in stateTable before each change. The single instance persists its view through serialize
 * and deserialize, and tracks its visible commands in commandTable so they can be hidden while a
 * preview waits and restored afterwards.
 */
package rendator.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreNotFoundException;

import rendator.MapMIDlet;
import rendator.net.HttpRequest;
import rendator.net.LoadListener;
import rendator.ui.ProgressCanvas;
import rendator.ui.ScreenManager;
import rendator.util.FixedPoint;

/**
 * Acts as the map screen, its own command listener, the listener for map downloads, a persisted
 * record and the body of the preview timer thread.
 */
public final class MapCanvas extends Canvas implements CommandListener,
		LoadListener, Persistable, Runnable, ScreenProvider {

	// предел шагов масштабирования в предпросмотре
	private static final int MAX_ZOOM = 5;
	// порог размера для увеличения
	private static final int SCALE = 10;

	// идентификаторы команд
	private Command menuCommand;
	private Command backCommand;
	private Command infoCommand;
	private Command orgCommand;
	private Command selectCommand;
	/**
	 * Added only through super.addCommand while a preview waits, so it never enters commandTable
	 * and restoreCommands does not bring it back.
	 */
	private Command cancelCommand;
	private Command cityCommand;
	private Command zoomInCommand;
	private Command zoomOutCommand;

	// таблица команд
	private Hashtable commandTable;

	// состояние клавиши
	private int keyState = 0;

	/**
	 * keyPressed sets PRESSED, and the first repeat turns it into REPEATING. A release acts only
	 * while the state is still PRESSED, so a tap acts on release and a hold acts on repeats, never
	 * both. The pan methods also read this state to choose their step size.
	 */
	private static int STATE_REPEATING = 1;
	private static int STATE_RELEASED = 2;
	private static int STATE_PRESSED = 3;

	// изображение для курсора
	private Image cursorImage;
	/**
	 * Last decoded map image; null before the first reply, or after openCityArea without reset.
	 * While null, paint draws nothing, and onError and cancelLoad leave the screen instead of
	 * restoring a view.
	 */
	private Image mapImage;

	// id города, объекта данных и слоя
	private int cityId;
	/**
	 * Set by openFeatureArea; when both are nonzero and no point selection is set, the request
	 * asks for that feature on that layer.
	 */
	private int featureId;
	private int layerId;

	// изображение при перемещении
	private Image prevImage;
	/**
	 * Arrow icons for the move preview; if one resource fails to load, it and every icon after it
	 * stay null, and drawPreview then skips the arrow box.
	 */
	private Image nextImage;
	private Image upImage;
	private Image expandedImage;
	private Image leftUpImage;
	private Image leftDownImage;
	private Image rightUpImage;
	private Image rightDownImage;

	// направление стрелок при перемещении
	private int arrowDirection;
	/**
	 * Chosen by the pan methods and preview key handlers, read and then reset to 0 by the next
	 * move-preview paint.
	 */
	private static final int ARROW_LEFT = 1;
	private static final int ARROW_RIGHT = 2;
	private static final int ARROW_UP = 3;
	private static final int ARROW_DOWN = 4;
	private static final int ARROW_LEFT_UP = 5;
	private static final int ARROW_LEFT_DOWN = 6;
	private static final int ARROW_RIGHT_UP = 7;
	private static final int ARROW_RIGHT_DOWN = 8;

	// текущий режим просмотра
	private int viewMode;
	/**
	 * MODE_MAP draws mapImage with the cursor, while MODE_MOVE and MODE_RESIZE draw a preview
	 * built from the old image while the new view waits to be requested.
	 */
	private static final int MODE_MAP = 0;
	private static final int MODE_MOVE = 1;
	private static final int MODE_RESIZE = 2;

	// координаты выбора
	private long selectionX;
	/**
	 * Point selection in map units with its search radius. requestMap sends them only when all
	 * three are nonzero, while openInfo and the organisations command treat any nonzero one as a
	 * selection.
	 */
	private long selectionY;
	private long tolerance;

	// область просмотра
	private long viewMinX;
	/**
	 * Current view in map units. Screen y grows with map y here, because cursorMapY adds cursorY
	 * to viewMinY and the north pans lower viewMinY.
	 */
	private long viewMinY;
	private long viewMaxX;
	private long viewMaxY;

	/**
	 * Pixel rectangle of the preview: the old image's offset in move mode, or the zoom frame in
	 * resize mode, whose width and height also size the zoomed-out thumbnail.
	 */
	private int previewX;
	private int previewY;
	private int previewWidth;
	private int previewHeight;
	
	//изображение
	private Image scaledImage;
	/**
	 * Set by the worker after one second without preview input. While set, preview keys are
	 * ignored and the next preview paint starts a thread that sends the request.
	 */
	private boolean loadTimedOut;
	
	/**
	 * Current timer thread. Clearing or replacing it makes a sleeping run() see that it is no
	 * longer current and exit, which is how each key restarts the wait.
	 */
	private Thread worker;

	// кэш уменьшенных изображений при масштабировании
	private Image[] scaledImageCache;
	/**
	 * One slot per zoom-out level; zoomOutStep keeps the level at or above -MAX_ZOOM, so indexes
	 * stay in range.
	 */
	private static final int SCALED_IMAGE_CACHE_SIZE = 5;

	// уровень масштабирования в предпросмотре
	private int zoomLevel;

	// позиция курсора
	private int cursorX;
	/**
	 * Cursor in screen pixels, drawn at its top-left corner; requestMap overwrites it, so after a
	 * plain refresh it sits at the screen centre.
	 */
	private int cursorY;

	// шаги смещения курсора и картинки
	private int holdStep;
	/**
	 * Cursor pixels moved per single press; the constructor raises it to 10 on devices without
	 * repeat events, since holds there never speed up.
	 */
	private int releaseStep;
	/**
	 * Share of the view span, in percent, moved per repeat event; single presses use the step
	 * percent from settings instead.
	 */
	private int fastPercent;

	// сохраненное состояние просмотра
	private Hashtable stateTable;

	// размеры экрана
	static int screenWidth;
	/**
	 * Static copy of the canvas size read once in the constructor, so the static drawTransferSize
	 * can use it and all step math shares one size.
	 */
	static int screenHeight;

	// границы всего города
	private long fullMaxX;
	/**
	 * Whole-city bounds: pans and steps clamp to them, and zooming out stops once the view covers
	 * them on both axes.
	 */
	private long fullMaxY;
	private long fullMinX;
	private long fullMinY;

	// окно загрузки
	private ProgressCanvas loadingView;
	/**
	 * True between showLoading and returnFromLoading; currentDisplayable uses it to hand out the
	 * progress screen instead of the map.
	 */
	private boolean loading;

	// активный HTTP запрос
	private HttpRequest request;

	// свойства
	private SettingsScreen settings;

	// одиночный экземпляр
	private static MapCanvas instance = null;

	/**
	 * Off-screen image for previews, created once at canvas size. parseResponse clears it, so the
	 * next showLoading uses mapImage as its background until a preview is drawn again.
	 */
	private Image buffer;

	/**
	 * Lazily builds the single instance; the first call creates the commands, reads the screen
	 * size and loads the icons.
	 */
	public static MapCanvas getInstance() {
		if (instance == null) {
			instance = new MapCanvas();
		}
		return instance;
	}

	private MapCanvas() {
		viewMode = MODE_MAP;

		cityId = 0;

		cursorX = 0;
		cursorY = 0;

		holdStep = 1;

		releaseStep = 1;

		fastPercent = 5;

		zoomLevel = 0;

		// задает команды с учетом типа аппарата

		if (MapMIDlet.isNokia) {
			// MIDP prefers lower priority values, so the device flags decide whether menu or
			// select is placed first.
			menuCommand = new Command("Меню", Command.SCREEN, 2);
			selectCommand = new Command("Выделить", Command.SCREEN, 1);
		}
		else {
			menuCommand = new Command("Меню", Command.SCREEN, 1);
			selectCommand = new Command("Выделить", Command.SCREEN, 2);
		}

		infoCommand = new Command("Инфо", Command.SCREEN, 3);
		orgCommand = new Command("Организации", Command.SCREEN, 4);

		cityCommand = new Command("Весь город", Command.SCREEN, 5);
		zoomInCommand = new Command("Увеличить", Command.SCREEN, 6);
		zoomOutCommand = new Command("Уменьшить", Command.SCREEN, 7);

		backCommand = new Command("Назад", Command.BACK, 8);

		cancelCommand = new Command("Отмена", Command.STOP, 1);

		this.setCommandListener(this);

		// задает таблицу команд
		commandTable = new Hashtable();

		// добавляет команды на экран и в таблицу команд

		addCommand(menuCommand);
		// These calls go through the overridden addCommand, so every command is also stored in
		// commandTable by label, which is what requestMap hides and restoreCommands shows again.
		addCommand(backCommand);
		addCommand(cityCommand);
		addCommand(zoomInCommand);
		addCommand(zoomOutCommand);
		addCommand(selectCommand);
		addCommand(infoCommand);
		addCommand(orgCommand);

		// задает размеры экрана
		screenWidth = getWidth();
		screenHeight = getHeight();

		settings = SettingsScreen.getInstance();

		// задает таблицу состояния
		stateTable = new Hashtable();
		// Fills every key that loadFromTable reads, so a rollback before any saveToTable restores
		// zeros instead of failing on a missing entry.
		initTable();

		// Without repeat events a held key only produces press and release, so single presses move
		// 10 pixels instead of 1.
		if (!this.hasRepeatEvents()) {
			releaseStep = 10;
		}

		// окно загрузки с командой отмены
		loadingView = new ProgressCanvas(this);

		scaledImageCache = new Image[SCALED_IMAGE_CACHE_SIZE];
		
		// All icons share one try block; an IOException skips the remaining loads and is
		// swallowed, leaving those icons null.
		try {
			prevImage = Image.createImage("/prev.png");
			nextImage = Image.createImage("/next.png");
			upImage = Image.createImage("/up.png");
			expandedImage = Image.createImage("/expanded.png");
			leftDownImage = Image.createImage("/leftdown.png");
			leftUpImage = Image.createImage("/leftup.png");
			rightUpImage = Image.createImage("/rightup.png");
			rightDownImage = Image.createImage("/rightdown.png");
		}
		catch (IOException e) {

		}
	}

	/**
	 * Handles held keys after a press. In preview modes each repeat steps the view by fastPercent
	 * or zooms one level and clears worker. In map mode it moves the cursor by holdStep, which
	 * then grows by the cursor speed from settings while it is below 20. With speed 3 the steps
	 * run 1, 4, 7, … 19, 22, then stay at 22 until the next press.
	 */
	public final void keyRepeated(final int keyCode) {
	    
	    if (keyState != STATE_PRESSED && keyState != STATE_REPEATING) {
			return;
		}
	    
		keyState = STATE_REPEATING;
		
		if (viewMode == MODE_RESIZE || viewMode == MODE_MOVE) {
			
			// Once the wait has run out the request is about to be sent, so further preview keys
			// are dropped rather than changing a view already committed.
			if (loadTimedOut) {
			    return;
			}
			
            if (viewMode == MODE_MOVE) {
                
				if (this.getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM2) {
					
					// Clearing worker makes the sleeping timer exit; the repaint then paints the
					// preview again, which starts a new timer, so the one-second wait restarts
					// from this key.
					worker = null;
					
					arrowDirection = ARROW_UP;
					
					stepNorth(fastPercent);
					
          		    this.repaint();
          		    
          		    return;
          		    
          		} else if (this.getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM8) {
          		    
          		    worker = null;

          		    arrowDirection = ARROW_DOWN;
					
					stepSouth(fastPercent);
					
					this.repaint();
					
					return;
					
				} else if (this.getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM4) {
				    
				    worker = null;

				    arrowDirection = ARROW_LEFT;
					
					stepWest(fastPercent);
					
					this.repaint();
					
					return;
					
				} else if (this.getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM6) {
				    
				    worker = null;

				    arrowDirection = ARROW_RIGHT;
					
					stepEast(fastPercent);
					
					this.repaint();
					
					return;
					
				} else if (keyCode == KEY_NUM1) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_LEFT_UP;
				    
				    stepNorthWest(fastPercent);
				    
				    this.repaint();
				    
				    return;
				    
				} else if (keyCode == KEY_NUM3) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_RIGHT_UP;
				    
				    stepNorthEast(fastPercent);
				    
				    this.repaint();
				    
				    return;
				    
				} else if (keyCode == KEY_NUM7) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_LEFT_DOWN;
				    
				    stepSouthWest(fastPercent);
				    
				    this.repaint();
				    
				    return;
				    
				} else if (keyCode == KEY_NUM9) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_RIGHT_DOWN;
				    
				    stepSouthEast(fastPercent);
				    
				    this.repaint();
				    
				    return;
				}
            } else if (viewMode == MODE_RESIZE) {
                
                // The device flags swap which of star and zero zooms in, the same way keyReleased
                // maps them in map mode.
                if (MapMIDlet.isNokia || MapMIDlet.isPhilips) {
				    if (keyCode == KEY_STAR) {
				        
				        worker = null;
				                    
				        zoomInStep();
				        
				        this.repaint();
				        
				        return;
				        
				    } else if (keyCode == KEY_NUM0) {
				        
				        worker = null;
				                    
				        zoomOutStep();
				        
				        this.repaint();
				        
				        return;
				        
				    }
				} else {
				    if (keyCode == KEY_NUM0) {
				        
				        worker = null;
				                
				        zoomInStep();
				        
				        this.repaint();
				        
				        return;
				        
				    } else if (keyCode == KEY_STAR) {
				        
				        worker = null;
				        
				        zoomOutStep();
				        
				        this.repaint();
				        
				        return;
				    }
				}
            }
            
            // Keys with no preview meaning also return here, so holdStep does not grow while a
            // preview is shown.
            return;
		} else {
			if (this.getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM2) {
				// сдвигает на указанный размер
				scrollNorth(holdStep);
			}
			else if (this.getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM8) {
				// сдвигает на указанный размер
				scrollSouth(holdStep);
			}
			else if (this.getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM4) {
				// сдвигает на указанный размер
				scrollWest(holdStep);
			}
			else if (this.getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM6) {
				// сдвигает на указанный размер
				scrollEast(holdStep);
			}
			else if (keyCode == KEY_NUM1) {
				scrollNorthWest(holdStep);
			}
			else if (keyCode == KEY_NUM3) {
				scrollNorthEast(holdStep);
			}
			else if (keyCode == KEY_NUM7) {
				scrollSouthWest(holdStep);
			}
			else if (keyCode == KEY_NUM9) {
				scrollSouthEast(holdStep);
			}
		}
		// определяет увеличение шага смещения
		if (holdStep < 20) {
			holdStep += settings.getCursorSpeed();
		}
	}

	/**
	 * A press only arms the key state and resets the hold speed; the actual move happens on repeat
	 * or on release.
	 */
	public final void keyPressed(final int keyCode) {
		keyState = STATE_PRESSED;
		holdStep = 1;
	}

	/**
	 * A single-press action. It runs only if no repeat happened since the press, so a held key
	 * does not also take a full-size step on release. In preview modes it steps by the step
	 * percent instead of fastPercent.
	 */
	public final void keyReleased(final int keyCode) {
	    
	    // After any repeat the state is REPEATING, so the release of a held key does nothing more.
	    if (keyState != STATE_PRESSED) {
	        return;
	    }
	    
		keyState = STATE_RELEASED;
		
		if (viewMode == MODE_RESIZE || viewMode == MODE_MOVE) {
            
		    if (loadTimedOut) {
		        return;
		    }

		    if (viewMode == MODE_MOVE) {
		        
			    if (this.getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM2) {
				    
				    worker = null;
					
				    arrowDirection = ARROW_UP;
					
					stepNorth(settings.getStepPercent());
					
          		    this.repaint();
          		    
          		    return;
          		    
				} else if (this.getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM8) {
				    
				    worker = null;
					
				    arrowDirection = ARROW_DOWN;
					
					stepSouth(settings.getStepPercent());
					
					this.repaint();
					
					return;
					
				} else if (this.getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM4) {
				    
				    worker = null;
					
				    arrowDirection = ARROW_LEFT;
					
					stepWest(settings.getStepPercent());
					
					this.repaint();
					
					return;
					
				} else if (this.getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM6) {
				    
				    worker = null;
					
				    arrowDirection = ARROW_RIGHT;
					
					stepEast(settings.getStepPercent());
					
					this.repaint();
					
					return;
					
				} else if (keyCode == KEY_NUM1) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_LEFT_UP;
				    
				    stepNorthWest(settings.getStepPercent());
				    
				    this.repaint();
				    
				    return;
				    
				} else if (keyCode == KEY_NUM3) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_RIGHT_UP;
				    
				    stepNorthEast(settings.getStepPercent());
				    
				    this.repaint();
				    
				    return;
				    
				} else if (keyCode == KEY_NUM7) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_LEFT_DOWN;
				    
				    stepSouthWest(settings.getStepPercent());
				    
				    this.repaint();
				    
				    return;
				    
				} else if (keyCode == KEY_NUM9) {
				    
				    worker = null;
				    
				    arrowDirection = ARROW_RIGHT_DOWN;
				    
				    stepSouthEast(settings.getStepPercent());
				    
				    this.repaint();
				    
				    return;
				}
		    } else if (viewMode == MODE_RESIZE) {
		        
		        if (MapMIDlet.isNokia || MapMIDlet.isPhilips) {
				    if (keyCode == KEY_STAR) {
				        
				        worker = null;
				                    
				        zoomInStep();
				        
				        this.repaint();
				        
				        return;
				        
				    } else if (keyCode == KEY_NUM0) {
				        
				        worker = null;
				                    
				        zoomOutStep();
				        
				        this.repaint();
				        
				        return;
				        
				    }
				} else {
				    if (keyCode == KEY_NUM0) {
				        
				        worker = null;
				                
				        zoomInStep();
				        
				        this.repaint();
				        
				        return;
				        
				    } else if (keyCode == KEY_STAR) {
				        
				        worker = null;
				        
				        zoomOutStep();
				        
				        this.repaint();
				        
				        return;
				    }
				}
		    }
		    
		    return;
		}
		
		// Game actions are tried first, so arrow keys and FIRE return here; only keys without a
		// matching game action reach the number-key switch.
		switch (this.getGameAction(keyCode)) {
		    case UP:
		        scrollNorth(releaseStep);
		        return;
		    case DOWN:
		        scrollSouth(releaseStep);
		        return;
		    case LEFT:
		        scrollWest(releaseStep);
		        return;
		    case RIGHT:
		        scrollEast(releaseStep);
		        return;
		    case FIRE:
		        showDefaultView();
		        return;
		}
		
		switch (keyCode) {
		    case KEY_NUM1:
		        scrollNorthWest(releaseStep);
		        break;
		    case KEY_NUM2:
		        scrollNorth(releaseStep);
		        break;
		    case KEY_NUM3:
		        scrollNorthEast(releaseStep);
		        break;
		    case KEY_NUM4:
		        scrollWest(releaseStep);
		        break;
		    case KEY_NUM6:
		        scrollEast(releaseStep);
		        break;
		    case KEY_NUM7:
		        scrollSouthWest(releaseStep);
		        break;
		    case KEY_NUM8:
		        scrollSouth(releaseStep);
		        break;
		    case KEY_NUM9:
		        scrollSouthEast(releaseStep);
		        break;
		    // The device flags decide whether star zooms in or out, and zero does the opposite.
		    case KEY_STAR:
		        if (MapMIDlet.isNokia || MapMIDlet.isPhilips) {
		        	zoomIn();
		        }
		        else {
		            zoomOut();
		        }
		        break;
		    case KEY_NUM0:
		    	if (MapMIDlet.isNokia || MapMIDlet.isPhilips) {
		    		zoomOut();
		    	}
		    	else {
		    		zoomIn();
		    	}
		        break;
				// Key 5 selects at the cursor, the same as FIRE.
				case KEY_NUM5 :
					showDefaultView();
					break;
		}
	}

	/**
	 * Draws nothing before the first map arrives; in map mode it draws the image at the origin,
	 * then the cursor, then the traffic box if enabled.
	 */
	public final void paint(final Graphics g) {

		if (mapImage == null) {
			return;
		}

		switch (viewMode) {

			// отображение карты
			case MODE_MAP:
				// рисование карты и курсора
				g.drawImage(mapImage, 0, 0, 0);
				drawCursor(g);
				if (settings.isShowTraffic()) {
				    drawTransferSize(g);
				}
				break;

			// отображение предпросмотра уменьшения или увеличения
			case MODE_MOVE:
			case MODE_RESIZE:
				drawPreview(g);
				break;

		}

	}

	/**
	 * Draws the preview into buffer, then starts a new timer thread and copies buffer to the
	 * screen. Every call restarts the one-second wait, which makes this the place where the
	 * request timer begins.
	 */
	private void drawPreview(final Graphics g) {

		if (mapImage == null) {
			return;
		}

		if (buffer == null) {
			buffer = Image.createImage(getWidth(), getHeight());
		}
		Graphics bg = buffer.getGraphics();
		bg.setColor(0xFFFFFF);
		bg.fillRect(0, 0, screenWidth, screenHeight);
		
		Image arrow = null;

		switch (viewMode) {
		    case MODE_MOVE:
		        
		        // Steps in opposite directions can cancel out to a zero offset; with nothing to
		        // preview, it switches back to map mode, requests at once and paints the old map
		        // behind the progress screen.
		        if (previewX == 0 && previewY == 0) {
		            viewMode = MODE_MAP;
		            refreshView(false);
		            paint(g);
			        return;
		        }
		        
		        bg.drawImage(mapImage, previewX, previewY,
		                Graphics.LEFT | Graphics.TOP);
		        
		        switch (arrowDirection) {
		            case ARROW_LEFT:
		                arrow = prevImage;
		                break;
		            case ARROW_RIGHT:
		                arrow = nextImage;
		                break;
		            case ARROW_UP:
		                arrow = upImage;
		                break;
		            case ARROW_DOWN:
		                arrow = expandedImage;
		                break;
		            case ARROW_LEFT_UP:
		                arrow = leftUpImage;
		                break;
		            case ARROW_LEFT_DOWN:
		                arrow = leftDownImage;
		                break;
		            case ARROW_RIGHT_UP:
		                arrow = rightUpImage;
		                break;
		            case ARROW_RIGHT_DOWN:
		                arrow = rightDownImage;
		                break;
		        }
		        
		        // Reset right after use, so the arrow box shows only on the first paint after a
		        // pan or step.
		        arrowDirection = 0;
		        
		        // The box is centred with a 5 px black border and a white fill; for a 16 px icon
		        // on a 240 px wide screen it starts at x=107 and is 26 px wide.
		        if (arrow != null) {
		            bg.setColor(0x000000);
		            bg.drawRect(getWidth() / 2 - arrow.getWidth() / 2 - 5,
				            getHeight() / 2 - arrow.getHeight() / 2 - 5,
				            arrow.getWidth() + 10, arrow.getHeight() + 10);
			        bg.setColor(0xffffff);
			        bg.fillRect(getWidth() / 2 - arrow.getWidth() / 2 - 4,
				            getHeight() / 2 - arrow.getHeight() / 2 - 4,
				            arrow.getWidth() + 9, arrow.getHeight() + 9);
			        bg.drawImage(arrow, getWidth() / 2 - arrow.getWidth() / 2,
				            getHeight() / 2 - arrow.getHeight() / 2,
				            Graphics.LEFT | Graphics.TOP);
		        }
                
            break;
            
            case MODE_RESIZE:
               
                // Zoomed out: the current image is shrunk into the middle of the screen. Index
                // |zoomLevel|-1 runs 0..4, matching SCALED_IMAGE_CACHE_SIZE, because zoomOutStep
                // stops at MAX_ZOOM. Target width is screenWidth*screenWidth/previewWidth.
                // Example: screen 240 and previewWidth 480 (one step with zoom factor 2) give
                // 120 px, drawn at x=60.
                if (zoomLevel < 0) {
                    if (scaledImageCache[(Math.abs(zoomLevel) - 1)] == null) {
		                scaledImage = scaleImage(mapImage, (screenWidth * screenWidth) / previewWidth,
                                 (screenHeight * screenHeight) / previewHeight);
		                scaledImageCache[(Math.abs(zoomLevel) - 1)] = scaledImage;
	                } else {
	                	scaledImage = scaledImageCache[(Math.abs(zoomLevel) - 1)];
	                }
		            final int drawX = screenWidth / 2
		                    - (screenWidth * screenWidth) / previewWidth / 2;
		            final int drawY = screenHeight / 2
		                    - (screenHeight * screenHeight) / previewHeight / 2;
		            
		            bg.drawImage(scaledImage, drawX, drawY,
		                    Graphics.LEFT | Graphics.TOP);
                } else if (zoomLevel > 0) {
                    // After the wait, the frame area is cut out of the old image and stretched to
                    // the full screen, a rough look at the coming zoom while the request is sent.
                    if (loadTimedOut) {
                        try {
                        // Negative frame offsets are clipped to the image. Example: previewX -20
                        // with frame width 120 gives startX 0, width 100 and dx 20, so the cut
                        // part lands 20 px into the frame-sized crop and the part outside the
                        // image stays blank.
                        final int startX = Math.max(0, previewX);
                        final int startY = Math.max(0, previewY);
                        int width = Math.min(getWidth() - previewX, previewWidth);
                        int height = Math.min(getHeight() - previewY, previewHeight);
                        int dx = 0;
                        int dy = 0;
                        if (previewX < 0) {
	                        width = previewX + previewWidth;
	                        dx = Math.abs(previewX);
                        }
                        if (previewY < 0) {
	                        height = previewY + previewHeight;
	                        dy = Math.abs(previewY);
                        }
                        // createImage throws IllegalArgumentException when the region does not fit
                        // inside mapImage; the catch then leaves the white buffer as the frame.
                        Image scaled =
	                    		Image.createImage(mapImage, startX, startY, width, height, Sprite.TRANS_NONE);
                        Image crop = Image.createImage(previewWidth, previewHeight);
                        Graphics cg = crop.getGraphics();
                        cg.drawImage(scaled, dx, dy, Graphics.LEFT | Graphics.TOP);
                        scaledImage = scaleImage(crop, getWidth(), getHeight());
                        bg.drawImage(scaledImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        } catch (IllegalArgumentException e) {
                            
                        }
                    }
                    else {
                        // Before the wait runs out, the old map is shown unchanged with a black
                        // and white frame marking the area that will fill the screen.
                        bg.drawImage(mapImage, 0, 0,
	                    		Graphics.LEFT | Graphics.TOP);
	                    // рисование рамки масштабирования
	                    bg.setColor(0x000000);
	                    bg.drawRect(previewX, previewY, previewWidth,
	                    		previewHeight);
	                    bg.setColor(0xffffff);
	                    bg.drawRect(previewX + 1, previewY + 1, previewWidth - 2,
	                    		previewHeight - 2);
                    }
                } else if (zoomLevel == 0) {
                    // A zero level means the steps undid the zoom, so the map is requested at once
                    // as in the move case.
                    viewMode = MODE_MAP;
                    refreshView(false);
		            paint(g);
			        return;
                }
        }
		
		// Drawn into the buffer so it shows on top of the preview.
		if (settings.isShowTraffic()) {
		    drawTransferSize(bg);
		}
         
        // A new Thread replaces worker, so any older timer fails its identity check in run(); the
        // buffer is shown only after the thread has started.
        try {
			worker = new Thread(this);
			worker.start();
			g.drawImage(buffer, 0, 0,
					Graphics.LEFT | Graphics.TOP);
		}
		catch (NullPointerException npe) {
			worker = null;
		}
         
	}

	/**
	 * Stores the preview rectangle and switches to the given mode; only the two preview modes are
	 * accepted, anything else throws IllegalArgumentException.
	 */
	private void setPreview(final int newX, final int newY, final int width,
			final int height, final int mode) {

		this.previewX = newX;
		this.previewY = newY;

		this.previewWidth = width;
		this.previewHeight = height;
		
		if (mode == MODE_MOVE || mode == MODE_RESIZE) {
			viewMode = mode;
		}
		else {
			throw new IllegalArgumentException("incorrect preview mode type");
		}

	}
	
	/**
	 * Nearest-neighbour scaling in two passes, first columns into a temp image of width dw and
	 * source height, then rows into the result. It returns src itself when sizes already match,
	 * and raises a zero target size to 1.
	 */
	private static Image scaleImage(Image src, int dw, int dh) {
	    
        final int sw = src.getWidth();
        final int sh = src.getHeight();

        if (sw == dw && sh == dh) {
            return src;
        }

        // zero dest size?
        if (dw == 0) {
            dw = 1;
        }
        if (dh == 0) {
            dh = 1;
        }

        Image temp = Image.createImage(dw, sh);
        Graphics g = temp.getGraphics();

        // Source step per target pixel in 16.16 fixed point, starting half a step in. Example: 480
        // to 240 gives ratio 2.0 and pos 1.0, so target columns 0, 1, 2 take source columns 1, 3,
        // 5.
        int ratio = (sw << 16) / dw;
        int pos = ratio / 2;
        for (int x = 0; x < dw; x++) {
            g.setClip(x, 0, 1, sh);
            // The clip keeps one target column, and shifting src left by pos>>16 puts that source
            // column under it.
            g.drawImage(src, x - (pos >> 16), 0, Graphics.LEFT | Graphics.TOP);
            pos += ratio;
        }

        Image dest = Image.createImage(dw, dh);
        g = dest.getGraphics();

        ratio = (sh << 16) / dh;
        pos = ratio / 2;
        for (int y = 0; y < dh; y++) {
            g.setClip(0, y, dw, 1);
            g.drawImage(temp, 0, y - (pos >> 16), Graphics.LEFT | Graphics.TOP);
            pos += ratio;
        }

        return dest;
    }

	// обновляет текущий вид карты, используя текущие координаты
	private void refreshView(final boolean animate) {
	    
		// Passing the screen centre makes requestMap move the cursor to the centre on every plain
		// refresh.
		this.requestMap(animate, getWidth() / 2, getHeight() / 2);
	}

	/**
	 * Запрашивает обновление вида карты
	 */
	private void requestMap(final boolean animate,
			final int cx, final int cy) {
		// в анимированном режиме сначала показывается предпросмотр,
		// запрос отправляется позже из run()
		if (animate) {
			// Cleared so that the next preview paint starts a full one-second wait instead of
			// sending at once.
			loadTimedOut = false;
			// задает состояние загрузки
			super.addCommand(cancelCommand);
			// скрывает все остальные команды
			Enumeration keys = commandTable.elements();
			// Hidden with super.removeCommand so the entries stay in commandTable and
			// restoreCommands can show them again; only cancel stays visible during the wait.
			while (keys.hasMoreElements()) {
				super.removeCommand((Command) keys.nextElement());
			}
			this.repaint();
			return;
		}
		else {
			// The image is requested at screen size for the current view bounds in map units, so
			// one image pixel covers span/screen size map units.
			String args = "format=png&" + "cityId=" + cityId + "&"
			        + "width=" + screenWidth + "&" + "height="
					+ screenHeight + "&" + "minX=" + viewMinX + "&"
					+ "minY=" + viewMinY + "&" + "maxX=" + viewMaxX
					+ "&" + "maxY=" + viewMaxY;
			// A point selection wins over a feature highlight; with neither, the request has no
			// highlight parameters.
			if (selectionX != 0 && selectionY != 0 && tolerance != 0) {
				args += "&selectionX=" + selectionX + "&" + "selectionY="
						+ selectionY + "&" + "tolerance=" + tolerance;
			} else if (featureId != 0 & layerId != 0) {
				args = args + "&feature=" + featureId + "&" + "layer=" 
						+ layerId;
			}
			// The cursor is placed before the request goes out, so the new image appears with the
			// cursor already at the given spot.
			cursorX = cx;
			cursorY = cy;
			// This object is the listener, so parseResponse or onError ends the load.
			request = new HttpRequest("http://backend-mobile.example/map.aspx", args, this);
			this.showLoading();
		}
	}

	/**
	 * Snapshots the view, turns the cursor into map coordinates with a radius of 5 screen pixels,
	 * drops any feature highlight and requests the same view with the cursor kept in place.
	 */
	private void selectAtCursor() {
		this.saveToTable();
		selectionX = cursorMapX();
		selectionY = cursorMapY();
		tolerance = defaultTolerance();
		featureId = 0;
		layerId = 0;
		requestMap(false, cursorX, cursorY);
	}

	/**
	 * Shows a feature's bounds fitted to the screen, optionally widened around its centre, with
	 * that feature highlighted and the info commands enabled; the previous view is saved first for
	 * rollback.
	 */
	public final void openFeatureArea(final int inCityId,
	        long minX, long minY, long maxX, long maxY,
	        int inLayerId, int inFeatureId, int scale) {

		this.saveToTable();

		// выравнивает область по размерам окна
		this.fitBounds(minX, minY, maxX, maxY);

		// The widening keeps the centre: with scale 3 and a fitted width of 100, cx is 100, so the
		// view grows 100 on each side to width 300.
		if (scale > 1) {
			final long width = viewMaxX - viewMinX;
			final long height = viewMaxY - viewMinY;
			final long cx = ((scale - 1) * width) / 2;
			final long cy = ((scale - 1) * height) / 2;
			// расширяет область в scale раз вокруг центра
			viewMinX = viewMinX - cx;
			viewMaxX = viewMaxX + cx;
			viewMinY = viewMinY - cy;
			viewMaxY = viewMaxY + cy;
		}

		selectionX = 0;
		selectionY = 0;
		tolerance = 0;
		
		featureId = inFeatureId;
		layerId = inLayerId;
		cityId = inCityId;

		addCommand(infoCommand);
		addCommand(orgCommand);

		refreshView(false);

	}

	/**
	 * Uses the preview buffer as the progress screen's background when one exists, otherwise the
	 * current map, so the user keeps seeing the last picture.
	 */
	private void showLoading() {
	    
		loading = true;

		// установка окна ожидания
		MapMIDlet.instance.getDisplay()
				.setCurrent(loadingView);
		loadingView.setBackground(buffer == null ? mapImage : buffer);
		loadingView.show();

	}

	private void setLoadingProgress(final int percent) {
		loadingView.setProgress(percent);
	}

	/**
	 * Restores the commands from commandTable and removes cancel.
	 */
	private void restoreCommands() {
		Enumeration keys = commandTable.elements();
		while (keys.hasMoreElements()) {
			super.addCommand((Command) keys.nextElement());
		}
		super.removeCommand(cancelCommand);
	}

	/**
	 * Restores the commands before switching screens.
	 */
	private void returnFromLoading(final Displayable nextDisplayable) {
		restoreCommands();
		loadingView.hide();
		MapMIDlet.instance.getDisplay()
				.setCurrent(nextDisplayable);
		loading = false;

	}

	/**
	 * Returns the progress screen while a load is running, otherwise the map.
	 */
	private Displayable currentDisplayable() {
	    
		if (loading) {
			return loadingView;
		}

		return this;
	}

	/**
	 * The map is pushed first so the info screen can return to it; a point selection is used
	 * before a feature, and with neither no info screen is created.
	 */
	private void openInfo() {

		ScreenManager.getInstance().pushScreen(this);

		if (selectionX != 0 || selectionY != 0 || tolerance != 0) {

			new ObjectInfoScreen(cityId,
			        selectionX, selectionY, tolerance);
		}
		else if (featureId != 0 || layerId != 0) {

			new ObjectInfoScreen(cityId,
			        featureId, layerId);
		}
	}

	/**
	 * Enables the info commands before selecting, since selectAtCursor always produces a
	 * selection.
	 */
	private void showDefaultView() {
	    
	    addCommand(infoCommand);
		addCommand(orgCommand);
		
		selectAtCursor();
	}

	/**
	 * Shows a whole city: it saves the current view for rollback, clears selection and highlight,
	 * stores the city bounds, and fits the view to the screen centred on the city. With reset
	 * false it only clears mapImage, so the next getScreen requests the new view.
	 */
	public final void openCityArea(final int inCityId,
	        long minX, long minY, long maxX, long maxY,
			final boolean reset) {

		// сохраняет текущий вид на случай ошибки
		saveToTable();

		featureId = 0;
		layerId = 0;
		cityId = inCityId;
		selectionX = 0;
		selectionY = 0;
		tolerance = 0;

		// сохраняет полную площадь
		fullMinX = minX;
		fullMinY = minY;
		fullMaxX = maxX;
		fullMaxY = maxY;

		// выравнивает область по размерам окна
		this.fitBounds(minX, minY, maxX, maxY);

		// fitBounds keeps minX and minY and extends the other side, so the overshoot is split:
		// city x from 0 to 1000 with a fitted view from 0 to 1400 gives dx 200 and a view from
		// -200 to 1200.
		if (viewMaxX > maxX) {
			// смещает координату на величину перепада
			final long dx = (viewMaxX - maxX) / 2;
			viewMinX -= dx;
			viewMaxX -= dx;
		}

		if (viewMaxY > maxY) {
			// смещает координату на величину перепада
			final long dy = (viewMaxY - maxY) / 2;
			viewMinY -= dy;
			viewMaxY -= dy;
		}

		if (!reset) {
			mapImage = null;
			return;
		}

		removeCommand(infoCommand);
		removeCommand(orgCommand);

		refreshView(false);
	}

	/**
	 * Returns to the whole city using the bounds stored by the last openCityArea or by
	 * deserialize.
	 */
	private void openCityOverview() {
		this.openCityArea(cityId, fullMinX, fullMinY, fullMaxX,
				fullMaxY, true);
	}

	// pan* сдвигают область карты и запрашивают новое изображение,
	// step* сдвигают область в режиме предпросмотра
	
	private void panWest() {

		// Pans the view left and refreshes, either through the preview or at once, depending on
		// the animate setting.
		long dx = 0;
		int percent = 0;
		
		// Repeats move fastPercent of the span, single presses move the step percent from
		// settings.
		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		// Example: span 10000 at 10 percent gives dx 1000; with viewMinX only 500 above the city
		// edge, dx is clamped to 500.
		dx = (viewMaxX - viewMinX) * percent / 100;

		if (viewMinX > fullMinX) {

			if (viewMinX - dx < fullMinX) {
				dx = viewMinX - fullMinX;
			}
			// Snapshot taken before the change, so onError or cancelLoad can return to the view as
			// it was before this pan.
			this.saveToTable();
			viewMinX -= dx;
			viewMaxX -= dx;
			arrowDirection = ARROW_LEFT;
			// The old image is shifted the opposite way by the same percent of the screen: 240 px
			// at 10 percent gives previewX 24, drawn 24 px to the right.
			setPreview(screenWidth * percent / 100, 0,
					getWidth(), getHeight(), MODE_MOVE);
			refreshView(settings.isAnimate());
		}
	}
	
	private void panNorthWest() {

		// Diagonal pan; it refuses to move at all once either edge is reached, instead of sliding
		// along the other axis.
		long dx = 0;
		long dy = 0;
		int percent = 0;
		
		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMinX <= fullMinX || viewMinY <= fullMinY) {
			return;
		}

		if (viewMinX - dx < fullMinX) {
			dx = viewMinX - fullMinX;
		}
                    
		if (viewMinY - dy < fullMinY) {
			dy = viewMinY - fullMinY;
		}

		this.saveToTable();
		viewMinX -= dx;
		viewMaxX -= dx;
		viewMinY -= dy;
		viewMaxY -= dy;
		arrowDirection = ARROW_LEFT_UP;
		setPreview(screenWidth * percent / 100, screenHeight * percent / 100,
                getWidth(), getHeight(), MODE_MOVE);
		refreshView(settings.isAnimate());
		
	}
	
	private void panSouthWest() {

		// Moves left and down; it stops if the view touches the city's left or bottom edge, and
		// the old image is shifted right and up.
		long dx = 0;
		long dy = 0;
		int percent = 0;
		
		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMinX <= fullMinX || viewMaxY >= fullMaxY) {
			return;
		}

		if (viewMinX - dx < fullMinX) {
			dx = viewMinX - fullMinX;
		}
                            
		if (viewMaxY + dy > fullMaxY) {
			dy = fullMaxY - viewMaxY;
		}

		this.saveToTable();
		viewMinX -= dx;
		viewMaxX -= dx;
		viewMinY += dy;
		viewMaxY += dy;
		arrowDirection = ARROW_LEFT_DOWN;
		setPreview(screenWidth * percent / 100, -screenHeight * percent / 100,
                getWidth(), getHeight(), MODE_MOVE);
		refreshView(settings.isAnimate());
		
	}
	
	private void stepWest(final int percent) {

		// Preview-only step: it moves the view and adds to the preview offset without a snapshot,
		// so every step made during one preview rolls back together to the state saved by the pan
		// or zoom that opened it.
		long dx = 0;

		dx = (viewMaxX - viewMinX) * percent / 100;

		if (viewMinX > fullMinX) {

			if (viewMinX - dx < fullMinX) {
				dx = viewMinX - fullMinX;
			}
			previewX += (screenWidth * percent) / 100;
			viewMinX -= dx;
			viewMaxX -= dx;
		}
		
	}
	
	private void stepNorthWest(final int percent) {

		// Same as stepWest on both axes; like the diagonal pans it does nothing once either edge
		// is reached.
		long dx = 0;
		long dy = 0;

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMinX <= fullMinX || viewMinY <= fullMinY) {
			return;
		}

		if (viewMinX - dx < fullMinX) {
			dx = viewMinX - fullMinX;
		}
                                
		if (viewMinY - dy < fullMinY) {
			dy = viewMinY - fullMinY;
		}

		previewX += (screenWidth * percent) / 100;
		previewY += (screenHeight * percent) / 100;
		viewMinX -= dx;
		viewMaxX -= dx;
		viewMinY -= dy;
		viewMaxY -= dy;
		
	}
	
	private void stepSouthWest(final int percent) {

		long dx = 0;
		long dy = 0;

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMinX <= fullMinX || viewMaxY >= fullMaxY) {
			return;
		}

		if (viewMinX - dx < fullMinX) {
			dx = viewMinX - fullMinX;
		}
                                    
		if (viewMaxY + dy > fullMaxY) {
			dy = fullMaxY - viewMaxY;
		}

		previewX += (screenWidth * percent) / 100;
		previewY -= (screenHeight * percent) / 100;
		viewMinX -= dx;
		viewMaxX -= dx;
		viewMinY += dy;
		viewMaxY += dy;
		
	}

	private void panEast() {

		// Mirror of panWest: the view moves right up to the city edge and the old image shifts
		// left by the same percent of the screen.
		long dx = 0;
		int percent = 0;

		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dx = (viewMaxX - viewMinX) * percent / 100;

		if (viewMaxX < fullMaxX) {

			if (viewMaxX + dx > fullMaxX) {
				dx = fullMaxX - viewMaxX;
			}
			this.saveToTable();
			viewMinX += dx;
			viewMaxX += dx;
			arrowDirection = ARROW_RIGHT;
			// A negative offset draws the old image to the left, leaving the right strip white
			// until the new image arrives.
			setPreview(-screenWidth * percent / 100, 0,
					getWidth(), getHeight(), MODE_MOVE);
			refreshView(settings.isAnimate());
		}
		
	}
	
	private void panNorthEast() {

		// Moves right and up; it stops at the city's right or top edge, and the old image shifts
		// left and down.
		long dx = 0;
		long dy = 0;
		int percent = 0;

		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMaxX >= fullMaxX || viewMinY <= fullMinY) {
			return;
		}

		if (viewMaxX + dx > fullMaxX) {
			dx = fullMaxX - viewMaxX;
		}

		if (viewMinY - dy < fullMinY) {
			dy = viewMinY - fullMinY;
		}

		this.saveToTable();
		viewMinX += dx;
		viewMaxX += dx;
		viewMinY -= dy;
		viewMaxY -= dy;
		arrowDirection = ARROW_RIGHT_UP;
		setPreview(-screenWidth * percent / 100,
                screenHeight * percent / 100, getWidth(),
                getHeight(), MODE_MOVE);
		refreshView(settings.isAnimate());
		
	}
	
	private void panSouthEast() {

		// Moves right and down; it stops at the city's right or bottom edge, and the old image
		// shifts left and up.
		long dx = 0;
		long dy = 0;
		int percent = 0;

		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMaxX >= fullMaxX || viewMaxY >= fullMaxY) {
			return;
		}

		if (viewMaxX + dx > fullMaxX) {
			dx = fullMaxX - viewMaxX;
		}

		if (viewMaxY + dy > fullMaxY) {
			dy = fullMaxY - viewMaxY;
		}

		this.saveToTable();
		viewMinX += dx;
		viewMaxX += dx;
		viewMinY += dy;
		viewMaxY += dy;
		arrowDirection = ARROW_RIGHT_DOWN;
		setPreview(-screenWidth * percent / 100,
                -screenHeight * percent / 100, getWidth(),
                getHeight(), MODE_MOVE);
		refreshView(settings.isAnimate());
		
	}
	
	private void stepEast(final int percent) {

		long dx = 0;

		dx = (viewMaxX - viewMinX) * percent / 100;

		if (viewMaxX < fullMaxX) {

			if (viewMaxX + dx > fullMaxX) {
				dx = fullMaxX - viewMaxX;
			}
			// The preview offset grows by the full percent of the screen even when dx has been
			// clamped at the edge.
			previewX -= (screenWidth * percent) / 100;
			viewMinX += dx;
			viewMaxX += dx;
		}
		
	}

	private void stepNorthEast(final int percent) {

		// Preview step right and up with the same edge rule as panNorthEast.
		long dx = 0;
		long dy = 0;

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMaxX >= fullMaxX || viewMinY <= fullMinY) {
			return;
		}

		if (viewMaxX + dx > fullMaxX) {
			dx = fullMaxX - viewMaxX;
		}
                            
		if (viewMinY - dy < fullMinY) {
			dy = viewMinY - fullMinY;
		}

		previewX -= (screenWidth * percent) / 100;
		previewY += (screenHeight * percent) / 100;
		viewMinX += dx;
		viewMaxX += dx;
		viewMinY -= dy;
		viewMaxY -= dy;
		
	}
	
	private void stepSouthEast(final int percent) {

		// Preview step right and down with the same edge rule as panSouthEast.
		long dx = 0;
		long dy = 0;

		dx = (viewMaxX - viewMinX) * percent / 100;
		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMaxX >= fullMaxX || viewMaxY >= fullMaxY) {
			return;
		}

		if (viewMaxX + dx > fullMaxX) {
			dx = fullMaxX - viewMaxX;
		}
                                
		if (viewMaxY + dy > fullMaxY) {
			dy = fullMaxY - viewMaxY;
		}

		previewX -= (screenWidth * percent) / 100;
		previewY -= (screenHeight * percent) / 100;
		viewMinX += dx;
		viewMaxX += dx;
		viewMinY += dy;
		viewMaxY += dy;
		
	}

	private void panNorth() {

		// Moves the view up by a percent of its height, clamped at the city's top edge, and shifts
		// the old image down.
		long dy = 0;
		int percent = 0;

		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMinY > fullMinY) {

			if (viewMinY - dy < fullMinY) {
				dy = viewMinY - fullMinY;
			}
			this.saveToTable();
			viewMinY -= dy;
			viewMaxY -= dy;
			arrowDirection = ARROW_UP;
			setPreview(0, screenHeight * percent / 100,
					getWidth(), getHeight(), MODE_MOVE);
			refreshView(settings.isAnimate());
		}
		
	}

	private void stepNorth(final int percent) {

		// Preview step up; the offset accumulates, so two 5 percent steps on a 320 px screen put
		// the old image 32 px lower.
		long dy = 0;

		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMinY > fullMinY) {

			if (viewMinY - dy < fullMinY) {
				dy = viewMinY - fullMinY;
			}
			previewY += (screenHeight * percent) / 100;
			viewMinY -= dy;
			viewMaxY -= dy;
		}
		
	}

	private void scrollNorth(final int step) {
	    
		// The cursor moves while it is below the top edge, so it can overshoot to a small negative
		// y before the next press pans; the refresh after a pan puts it back at the centre.
		if (cursorY > 0) {
			cursorY -= step;
			this.repaint();
		} else {
			// сдвигает изображение
			panNorth();
		}
		
	}
	
	private void panSouth() {

		// Moves the view down by a percent of its height, clamped at the city's bottom edge, and
		// shifts the old image up.
		long dy = 0;
		int percent = 0;

		if (keyState == STATE_REPEATING) {
			percent = fastPercent;
		} else {
		    percent = settings.getStepPercent();
		}

		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMaxY < fullMaxY) {

			if (viewMaxY + dy > fullMaxY) {
				dy = fullMaxY - viewMaxY;
			}
			this.saveToTable();
			viewMinY += dy;
			viewMaxY += dy;
			arrowDirection = ARROW_DOWN;
			setPreview(0, -screenHeight * percent / 100,
					getWidth(), getHeight(), MODE_MOVE);
			refreshView(settings.isAnimate());
		}
		
	}
	
	private void stepSouth(final int percent) {

		// Preview step down, clamped at the city's bottom edge.
		long dy = 0;

		dy = (viewMaxY - viewMinY) * percent / 100;

		if (viewMaxY < fullMaxY) {

			if (viewMaxY + dy > fullMaxY) {
				dy = fullMaxY - viewMaxY;
			}
			previewY -= (screenHeight * percent) / 100;
			viewMinY += dy;
			viewMaxY += dy;
		}
		
	}
	
	private void scrollSouth(final int step) {
	    
		// The cursor may go up to or past the bottom edge before the next press pans down.
		if (cursorY < screenHeight) {
			cursorY += step;
			this.repaint();
		} else {
			// сдвигает изображение
			panSouth();
		}
		
	}

	private void scrollWest(final int step) {
	    
		// The cursor moves while x is above 0; at 0 or less the view pans left.
		if (cursorX > 0) {
			cursorX -= step;
			this.repaint();
		} else {
			// сдвигает изображение
			panWest();
		}
		
	}

	private void scrollEast(final int step) {
	    
		// The cursor moves while x is below the screen width; at or past it the view pans right.
		if (cursorX < screenWidth) {
			cursorX += step;
			this.repaint();
		} else {
			// сдвигает изображение
			panEast();
		}
		
	}

	private void scrollNorthWest(final int step) {
	    
		// Diagonals move the cursor while both coordinates are still at least 0, so they pan only
		// after one has gone negative.
		if (cursorX >= 0 && cursorY >= 0) {
			cursorX -= step;
			cursorY -= step;
			this.repaint();
		} else {
			// сдвигает изображение
			panNorthWest();
		}
		
	}
	
	private void scrollNorthEast(final int step) {
	    
		// Moves the cursor while x is at most the width and y at least 0, otherwise pans right and
		// up.
		if (cursorX <= screenWidth && cursorY >= 0) {
			cursorX += step;
			cursorY -= step;
			this.repaint();
		} else {
			// сдвигает изображение
			panNorthEast();
		}
		
	}

	private void scrollSouthWest(final int step) {
	    
		// Moves the cursor while x is at least 0 and y at most the height, otherwise pans left and
		// down.
		if (cursorX >= 0 && cursorY <= screenHeight) {
			cursorX -= step;
			cursorY += step;
			this.repaint();
		} else {
			// сдвигает изображение
			panSouthWest();
		}
		
	}

	private void scrollSouthEast(final int step) {
	    
		// Moves the cursor while both coordinates are within the screen size, otherwise pans right
		// and down.
		if (cursorX <= screenWidth && cursorY <= screenHeight) {
			cursorX += step;
			cursorY += step;
			this.repaint();
		} else {
		    // сдвигает изображение
			panSouthEast();
		}
		
	}

	/**
	 * Timer body started by each preview paint. Once the wait has expired it sends the request at
	 * once; otherwise it sleeps one second and, if still current, marks the wait as expired and
	 * repaints.
	 */
	public final void run() {
	    
		// A thread that is no longer current was replaced by a newer paint or cleared by a key, so
		// it stops here.
		if (worker != Thread.currentThread()) {
			return;
		}
		// Reached from the paint that followed the expiry; clearing worker first keeps the
		// identity checks of any remaining thread failing.
		if (loadTimedOut) {
			worker = null;
		    refreshView(false);
		    return;
		}
		try {
			Thread.sleep(1000);
		}
		catch (InterruptedException e) {
		
		}
		// поток был заменен другим во время ожидания
		if (worker != Thread.currentThread()) {
			// Another key or paint replaced this thread during the sleep, so that newer thread
			// owns the wait.
			return;
		}
		// The repaint shows the expired-state preview and starts a new thread, which takes the
		// early branch and sends the request.
		loadTimedOut = true;
		if (worker == Thread.currentThread()) {
		    this.repaint();
		}
		return;
	}

	/**
	 * Converts the cursor x into map units: span 2400 on a 240 px screen is 10 units per pixel, so
	 * cursorX 120 gives viewMinX+1200.
	 */
	private long cursorMapX() {
	    
		return ((new FixedPoint(viewMaxX - viewMinX)).divide(screenWidth))
		        .multiply(cursorX).toLong() + viewMinX;
	}

	/**
	 * Same conversion for y, using the view height and screen height.
	 */
	private long cursorMapY() {
	    
		return ((new FixedPoint(viewMaxY - viewMinY)).divide(screenHeight))
		        .multiply(cursorY).toLong() + viewMinY;
	}

	/**
	 * Five screen pixels in map units: 10 units per pixel gives a radius of 50.
	 */
	private long defaultTolerance() {
	    
		return ((new FixedPoint(viewMaxX - viewMinX)).divide(screenWidth))
				.multiply(5L).toLong();
	}

	private void zoomIn() {
		this.zoomInAt(true);
	}

	/**
	 * Zooms in around the cursor by the zoom factor. Refuses when the view spans less than
	 * SCALE map units per screen pixel. Example: on a 240 px screen the width must be at least
	 * 2400.
	 */
	private void zoomInAt(final boolean animate) {

		final long width = viewMaxX - viewMinX;
		final long height = viewMaxY - viewMinY;

		if (width < screenWidth * SCALE || height < screenHeight * SCALE) {
			return;
		}

		// координаты курсора на карте
		final long cx = cursorMapX();
		final long cy = cursorMapY();

		int factor = settings.getZoomFactor();

		this.saveToTable();

		// The view shrinks around the cursor's map point: factor 2 turns a span of 4800 into 2400
		// centred on the cursor.
		viewMinX = cx - (width / 2) / factor;
		viewMinY = cy - (height / 2) / factor;
		viewMaxX = cx + (width / 2) / factor;
		viewMaxY = cy + (height / 2) / factor;

		zoomLevel = 1;
		// The frame is the screen divided by the factor and centred on the cursor: cursor
		// (100,100), factor 2 and a 240x320 screen give a 120x160 frame at (40,20).
		setPreview(cursorX - (screenWidth / 2) / factor,
				cursorY - (screenHeight / 2) / factor, screenWidth / factor,
				screenHeight / factor, MODE_RESIZE);

		// From the zoom commands the request goes out at once; from keys it goes through the
		// preview when animation is on.
		if (animate) {
			refreshView(settings.isAnimate());
		} else {
			refreshView(false);
		}
	}

	/**
	 * One zoom-in step while the preview is showing. It stops at MAX_ZOOM levels or when the frame
	 * gets narrower than SCALE pixels. Each step divides the frame and the view by the zoom
	 * factor again.
	 */
	private void zoomInStep() {

		// It also refuses below SCALE map units per screen pixel, as zoomInAt does.
		final long width = viewMaxX - viewMinX;
		final long height = viewMaxY - viewMinY;

		if (width < screenWidth * SCALE || height < screenHeight * SCALE) {
			return;
		}

		if (previewWidth < SCALE || previewHeight < SCALE) {
			return;
		}

		if (Math.abs(zoomLevel) > MAX_ZOOM) {
			return;
		}
		
		int factor = settings.getZoomFactor();

		// новый центр области
		final long cx = viewMinX + width / 2;
		// Unlike zoomInAt, further steps zoom around the view centre, not the cursor.
		final long cy = viewMinY + height / 2;

		viewMinX = cx - (width / 2) / factor;
		viewMinY = cy - (height / 2) / factor;
		viewMaxX = cx + (width / 2) / factor;
		viewMaxY = cy + (height / 2) / factor;

		zoomLevel++;
		// The frame shrinks again around the cursor: a 120 px frame with factor 2 becomes 60 px at
		// cursorX-30.
		setPreview(cursorX - (previewWidth / 2) / factor,
                cursorY - (previewHeight / 2) / factor,
                previewWidth / factor,
                previewHeight / factor, viewMode);
	}

	private void zoomOut() {
		
		this.zoomOutAt(true);
		
	}

	/**
	 * Zooms out around the view centre by the zoom factor, unless the whole city is already
	 * visible. Example: factor 2 turns a span of 1000 into 2000 around the same centre.
	 */
	private void zoomOutAt(final boolean animate) {

		// Refuses only when the view covers the whole city on both axes; covering just one axis
		// still allows zooming out.
		if ((viewMinX <= fullMinX && viewMaxX >= fullMaxX)
				&& (viewMinY <= fullMinY && viewMaxY >= fullMaxY)) {
			return;
		}

		final long width = viewMaxX - viewMinX;
		final long height = viewMaxY - viewMinY;

		// центр текущей области
		final long cx = viewMinX + width / 2;
		final long cy = viewMinY + height / 2;

		int factor = settings.getZoomFactor();

		this.saveToTable();

		viewMinX = cx - (width / 2) * factor;
		viewMinY = cy - (height / 2) * factor;
		viewMaxX = cx + (width / 2) * factor;
		viewMaxY = cy + (height / 2) * factor;

		zoomLevel = -1;
		// The frame becomes larger than the screen; only its size is used when drawing, giving a
		// thumbnail of 240*240/480 = 120 px for factor 2 on a 240 px screen.
		setPreview(cursorX - (screenWidth / 2) * factor,
				cursorY - (screenHeight / 2) * factor,
                screenWidth * factor,
                screenHeight * factor,
                MODE_RESIZE);

		if (animate) {
			refreshView(settings.isAnimate());
		} else {
			refreshView(false);
		}
	}

	/**
	 * One zoom-out step in the preview. Its level stops at -MAX_ZOOM so scaledImageCache indexes
	 * stay within bounds.
	 */
	private void zoomOutStep() {

		// Same whole-city limit as zoomOutAt.
		if ((viewMinX <= fullMinX && viewMaxX >= fullMaxX)
				&& (viewMinY <= fullMinY && viewMaxY >= fullMaxY)) {
			return;
		}

		if (Math.abs(zoomLevel) >= MAX_ZOOM && zoomLevel < 0) {
			return;
		}

		final long width = viewMaxX - viewMinX;
		final long height = viewMaxY - viewMinY;

		// центр текущей области
		final long cx = viewMinX + width / 2;
		final long cy = viewMinY + height / 2;

		int factor = settings.getZoomFactor();

		// Each step multiplies the span again, and the level drops by one, selecting the next
		// thumbnail cache slot.
		viewMinX = cx - (width / 2) * factor;
		viewMinY = cy - (height / 2) * factor;
		viewMaxX = cx + (width / 2) * factor;
		viewMaxY = cy + (height / 2) * factor;

		zoomLevel--;
		// The frame grows by the factor each time, so the thumbnail halves again for factor 2: 960
		// px gives 60 px.
		setPreview(cursorX - (previewWidth / 2) * factor,
                cursorY - (previewHeight / 2) * factor,
                previewWidth * factor,
                previewHeight * factor, viewMode);
	}

	/**
	 * Dispatches commands by identity. Menu, info and organisations push the map onto
	 * ScreenManager first so they can come back to it, back pops the previous screen, and any
	 * STOP-type command cancels the load.
	 */
	public final void commandAction(final Command cmd, final Displayable displayable) {

		Display disp = MapMIDlet.instance.getDisplay();
		ScreenManager mgr = ScreenManager.getInstance();

		// открывает меню
		if (cmd == menuCommand) {
			mgr.pushScreen(this);
			disp.setCurrent(new MainMenu().getScreen());
			return;
		}

		// выделяет объект под курсором
		if (cmd == selectCommand) {
			this.showDefaultView();
			return;
		}

		if (cmd == infoCommand) {
			this.openInfo();
			return;
		}

		if (cmd == orgCommand) {
			// The list is loaded for the point selection if there is one, else for the feature;
			// with neither, nothing is loaded and the screen does not change.
			OrganizationList orgList = new OrganizationList(
					cityId);
			if (selectionX != 0 || selectionY != 0 || tolerance != 0) {
				mgr.pushScreen(this);
				orgList.loadBySelection(
						selectionX, selectionY, tolerance);
			}
			else if (featureId != 0) {
				mgr.pushScreen(this);
				orgList.loadByObject(
						featureId);
			}
			return;
		}

		if (cmd == cityCommand) {
			this.openCityOverview();
			return;
		}

		if (cmd == zoomInCommand) {
			this.zoomInAt(false);
			return;
		}

		if (cmd == zoomOutCommand) {
			this.zoomOutAt(false);
			return;
		}

		// команда назад
		if (cmd == backCommand) {
			disp.setCurrent(mgr.popScreen().getScreen());
			return;
		}

		// отмена загрузки
		if (cmd.getCommandType() == Command.STOP) {
			// Cancelling shows a notice and then returns to the restored map, or to the previous
			// screen if no map was ever loaded.
			this.cancelLoad(true);
		}

	}

	/**
	 * Loads the cursor icon on first use and keeps it; if it cannot be read, a 10x10 filled square
	 * is drawn at the cursor in the current colour.
	 */
	private void drawCursor(final Graphics g) {
	    
		try {
		    
		    if (cursorImage == null) {
		        cursorImage = Image.createImage("/cursor.png");
			}
			
			// Anchor 0 is treated as top-left, so the icon's top-left corner sits on the cursor
			// point.
			g.drawImage(cursorImage, cursorX, cursorY, 0);
		}
		catch (IOException e) {
		    
		    e.printStackTrace();
			System.out.println("Unable to find cursor.png");
			g.fillRect(cursorX, cursorY, 10, 10);
		}
		
	}
	
	/**
	 * Draws the total downloaded size in whole kilobytes in a yellow box at the top-right corner:
	 * 5120 bytes shows as "5 kb".
	 */
	private static void drawTransferSize(final Graphics g) {
	    final Font f = g.getFont();
        final String s = String.valueOf(HttpRequest.totalBytes / 1024) + " kb"; 
        final int sw = f.stringWidth(s);
        final int sh = f.getHeight();
        
        g.setColor(0xffcc00);
        g.fillRect(screenWidth - sw - 5, 0, sw + 5, sh);
        g.setColor(0x000000);
        g.drawRect(screenWidth - sw - 5, 0, sw + 5, sh);
        g.setColor(0x000000);
        g.drawString(s, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Makes the view match the screen's proportions, keeping minX/minY. One full side of the input
	 * is kept and the other is derived from the screen ratio. Example: for a 240x320 screen with
	 * width alignment and width 1000, maxY becomes minY+1000*320/240=minY+1333.
	 */
	private void fitBounds(final long inMinX, final long inMinY,
			final long inMaxX, final long inMaxY) {

		// расчет размера территории
		FixedPoint width = new FixedPoint(inMaxX - inMinX);
		// Sizes of the requested area in map units, in FixedPoint so the ratio math keeps
		// fractions.
		FixedPoint height = new FixedPoint(inMaxY - inMinY);

		FixedPoint sw = new FixedPoint(screenWidth);
		FixedPoint sh = new FixedPoint(screenHeight);
		
		FixedPoint minX = new FixedPoint(inMinX);
		FixedPoint maxX;
		FixedPoint minY = new FixedPoint(inMinY);
		FixedPoint maxY;
		
		// Compares aspect ratios by cross-multiplying: width/height greater than screen
		// width/height means the area is wider than the screen, so its width is kept.
		if (width.multiply(sh).greaterThan(height.multiply(sw))) {
			System.out.println("width alignment");
			
			// используется вся ширина, высота рассчитывается
			maxX = minX.add(width);
			// Height case: for a 240x320 screen with width 1000 and height 2000, 320000 is not
			// greater than 480000, so the height is kept and maxX becomes about minX+2000*240/320
			// = minX+1500.
			maxY = minY.add(width.divide(sw).multiply(sh));

		}
		else {
			System.out.println("height alignment");
			
			// используется вся высота, ширина рассчитывается
			maxY = minY.add(height);
			maxX = minX.add(height.divide(sh).multiply(sw));
		}

		// сохраняет рассчитанные границы
		viewMinX = minX.toLong();
		viewMinY = minY.toLong();
		viewMaxX = maxX.toLong();
		viewMaxY = maxY.toLong();

	}

	public final int getCityId() {
		return cityId;
	}

	// метод используется, если загрузка неудачна
	public final void onError(final IOException e) {

		// With no map shown yet, the alert closes to the screen the map was opened from.
		if (mapImage == null) {
			MapMIDlet.instance.getDisplay().setCurrent(
				new Alert("Ошибка", "Невозможно загрузить карту. Ошибка: " + e,
						null, AlertType.ERROR),
			ScreenManager.getInstance().popScreen().getScreen());
			return;
		}
		else {
			// With a map shown, the saved view is restored, the preview and timer are dropped and
			// the hidden commands return, so the old image matches the view again.
			this.loadFromTable();
			// выходит из предпросмотра и возвращает скрытые на время загрузки команды
			worker = null;
			loadTimedOut = false;
			viewMode = MODE_MAP;
			restoreCommands();
			// восстанавливает прежний вид и показывает сообщение об ошибке
			MapMIDlet.instance.getDisplay().setCurrent(
				new Alert("Ошибка", "Невозможно загрузить карту. Ошибка: " + e,
						null, AlertType.ERROR),
			this);
		}
	}

	/**
	 * Reads the whole reply into memory, updating the progress screen every 100 bytes, then
	 * decodes it as the new map and resets all preview state. length must be positive, because the
	 * first byte already triggers the progress division.
	 */
	public final void parseResponse(final InputStream input, final int length)
            throws IOException {

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int aByte;
		int bytesLoaded = 0;
		while ((aByte = input.read()) != -1) {
			// проверка на заданный интервал обновления хода загрузки
			if (bytesLoaded % 100 == 0) {
				// Example: with length 5000, the update at byte 2500 shows 50 percent.
				this.setLoadingProgress(bytesLoaded * 100 / length);
			}
			bo.write(aByte);
			bytesLoaded++;
		}

		// The progress screen is closed before decoding, so a decode failure leaves the map screen
		// current.
		this.returnFromLoading(this);
		// After success the rollback snapshot is reset to zeros; the next pan or zoom saves a
		// fresh one before changing anything.
		this.initTable();

		final byte[] imageData = bo.toByteArray();
		mapImage = Image.createImage(imageData, 0, imageData.length);
		// Thumbnails were made from the old image, so every cache slot is dropped.
		for (int i = 0; i < scaledImageCache.length; i++) {
		    scaledImageCache[i] = null;
		}
		worker = null;
		scaledImage = null;
		buffer = null;
		viewMode = MODE_MAP;
		this.repaint();
	}

	// сериализующий метод
	public final byte[] serialize() throws IOException {

		// Returns null while no city has been opened, so there is nothing to store.
		if (cityId == 0) {
			return null;
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(os);

		// Field order is the record layout that deserialize reads back: city, view, full bounds,
		// selection and radius, feature and layer.
		output.writeInt(cityId);
		output.writeLong(viewMinX);
		output.writeLong(viewMinY);
		output.writeLong(viewMaxX);
		output.writeLong(viewMaxY);
		output.writeLong(fullMinX);
		output.writeLong(fullMinY);
		output.writeLong(fullMaxX);
		output.writeLong(fullMaxY);
		output.writeLong(selectionX);
		output.writeLong(selectionY);
		output.writeLong(tolerance);
		output.writeInt(featureId);
		output.writeInt(layerId);
		output.close();

		byte[] data = os.toByteArray();

		os.close();

		return data;
	}

	/**
	 * Restores the state written by serialize. Null data, a zero city or an empty or inverted view
	 * all throw RecordStoreNotFoundException, which counts as no saved state.
	 */
	public final void deserialize(final byte[] data) throws IOException,
            RecordStoreNotFoundException {

		if (data == null) {
			throw new RecordStoreNotFoundException();
		}

		ByteArrayInputStream is = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(is);

		// идентификатор города
		int inCityId = input.readInt();

		// сохраненного состояния нет
		if (inCityId == 0) {
			throw new RecordStoreNotFoundException();
		}

		final long inMinX = input.readLong();
		final long inMinY = input.readLong();
		final long inMaxX = input.readLong();
		final long inMaxY = input.readLong();

		// The check runs before any field is assigned, so a rejected record leaves the current
		// state untouched.
		if (!isValidBounds(inMinX, inMinY, inMaxX, inMaxY)) {
			throw new RecordStoreNotFoundException();
		}

		// From here fields are assigned as they are read, so a record shorter than the layout ends
		// in an EOFException after the view has already been replaced.
		cityId = inCityId;

		viewMinX = inMinX;
		viewMinY = inMinY;
		viewMaxX = inMaxX;
		viewMaxY = inMaxY;

		fullMinX = input.readLong();
		fullMinY = input.readLong();
		fullMaxX = input.readLong();
		fullMaxY = input.readLong();

		selectionX = input.readLong();
		selectionY = input.readLong();
		tolerance = input.readLong();
		featureId = input.readInt();
		layerId = input.readInt();

		input.close();
		is.close();

	}

	/**
	 * Name of the record store holding this record.
	 */
	public final String getStoreName() {
		return "MapStore";
	}

	/**
	 * True only for a view with positive width and height.
	 */
	private static boolean isValidBounds(final long minX,
            final long minY, final long maxX, final long maxY) {
	    
		return maxX > minX && maxY > minY;
	}

	private void saveToTable() {

		// Snapshot used by onError and cancelLoad to undo a pan, zoom, selection or city change;
		// each such change calls this before touching the fields.
		stateTable.put("cityId", new Integer(cityId));

		stateTable.put("minX", new Long(viewMinX));
		stateTable.put("minY", new Long(viewMinY));
		stateTable.put("maxX", new Long(viewMaxX));
		stateTable.put("maxY", new Long(viewMaxY));

		stateTable.put("minEX", new Long(fullMinX));
		stateTable.put("minEY", new Long(fullMinY));
		stateTable.put("maxEX", new Long(fullMaxX));
		stateTable.put("maxEY", new Long(fullMaxY));

		stateTable.put("selectionX", new Long(selectionX));
		stateTable.put("selectionY", new Long(selectionY));
		stateTable.put("tolerance", new Long(tolerance));
		stateTable.put("featureSelected", new Integer(featureId));
		stateTable.put("layerSelected", new Integer(layerId));

	}

	private void loadFromTable() {

		// Restores every field that saveToTable stores; each key must be present, which initTable
		// guarantees from the constructor on.
		cityId = ((Integer) stateTable.get("cityId")).intValue();

		fullMinX = ((Long) stateTable.get("minEX")).longValue();
		fullMinY = ((Long) stateTable.get("minEY")).longValue();
		fullMaxX = ((Long) stateTable.get("maxEX")).longValue();
		fullMaxY = ((Long) stateTable.get("maxEY")).longValue();

		viewMinX = ((Long) stateTable.get("minX")).longValue();
		viewMinY = ((Long) stateTable.get("minY")).longValue();
		viewMaxX = ((Long) stateTable.get("maxX")).longValue();
		viewMaxY = ((Long) stateTable.get("maxY")).longValue();

		selectionX = ((Long) stateTable.get("selectionX")).longValue();
		selectionY = ((Long) stateTable.get("selectionY")).longValue();
		tolerance = ((Long) stateTable.get("tolerance")).longValue();
		featureId = ((Integer) stateTable.get("featureSelected")).intValue();
		layerId = ((Integer) stateTable.get("layerSelected")).intValue();

	}

	private void initTable() {

		// Zero defaults for every snapshot key, also used after a successful load to clear the
		// previous snapshot.
		stateTable.put("cityId", new Integer(0));

		stateTable.put("minEX", new Long(0));
		stateTable.put("minEY", new Long(0));

		stateTable.put("maxEX", new Long(0));
		stateTable.put("maxEY", new Long(0));

		stateTable.put("minX", new Long(0));
		stateTable.put("minY", new Long(0));

		stateTable.put("maxX", new Long(0));
		stateTable.put("maxY", new Long(0));

		stateTable.put("selectionX", new Long(0));
		stateTable.put("selectionY", new Long(0));
		stateTable.put("tolerance", new Long(0));
		stateTable.put("featureSelected", new Integer(0));
		stateTable.put("layerSelected", new Integer(0));

		stateTable.put("imgX", new Integer(0));
		stateTable.put("imgY", new Integer(0));
	}

	/**
	 * Used when navigation returns to the map. Info and organisations appear only when a selection
	 * or feature is set, and a missing image triggers a request, returning the progress screen.
	 */
	public final Displayable getScreen() {

	    // если не указан вид и не выделено ничего,
        // отключает выделение и показ информации
        if (selectionX == 0 && selectionY == 0 && tolerance == 0
				&& featureId == 0 && layerId == 0) {
            removeCommand(infoCommand);
			removeCommand(orgCommand);
		}
        else {
            addCommand(infoCommand);
			addCommand(orgCommand);
		}
        
		// если изображение не готово, показывает сначала окно ожидания
		if (mapImage == null) {
			// refreshView shows the progress screen and sets loading, so currentDisplayable
			// returns the progress screen here.
			this.refreshView(false);
			return this.currentDisplayable();
		}
		else {
			return this;
		}
		
	}

	/**
	 * Part of ScreenProvider; the map has no title to set.
	 */
	public final void setTitle(String title) {
		
	}

	/**
	 * The map is never served from this cache, so this always reports a miss.
	 */
	public final boolean loadFromCache(String title) {
		return false;
	}

	public final void saveToCache(String message) {
		
	}
	
	/**
	 * Stops any pending timer and request. Returns to the screen the map was opened from if there
	 * was never an image, otherwise restores the saved view. The commands hidden for loading come
	 * back and cancel is removed.
	 */
	private void cancelLoad(final boolean warning) {

		// Hides the progress screen and drops the timer and preview before deciding where to
		// return.
		ScreenManager mgr = ScreenManager.getInstance();

		loadingView.hide();
		
		worker = null;
		viewMode = MODE_MAP;
		
		// request is null if nothing was sent yet, for example when cancel is chosen during the
		// preview wait.
		if (request != null) {
			request.cancel();
		}
		
		// если прошлое изображение было загружено,
		// извлекает сохраненные границы области просмотра
		Displayable back = null;
		// With no image there is no view to fall back to, so the map leaves to the screen it was
		// opened from.
		if (mapImage == null) {
			back = mgr.popScreen().getScreen();
		}
		else {
			this.loadFromTable();
			back = this;
		}

		// восстанавливает список команд
		restoreCommands();
		
		if (warning) {
			MapMIDlet.instance.getDisplay().setCurrent(
				new Alert("Предупреждение", "Загрузка отменена", null,
						AlertType.INFO), back);
		}
		else {
			// возвращает назад без предупреждения
			MapMIDlet.instance.getDisplay().setCurrent(back);
		}
	}
	
    /**
     * Every command added this way is also remembered by label, so requestMap can hide it and
     * restoreCommands can bring it back; two commands with the same label would share one entry.
     */
    public final void addCommand(final Command cmd) {
		super.addCommand(cmd);
		commandTable.put(cmd.getLabel(), cmd);
	}
    
	/**
	 * Also drops the label from commandTable, so a command removed here is not shown again by
	 * restoreCommands.
	 */
	public final void removeCommand(final Command cmd) {
		super.removeCommand(cmd);
		commandTable.remove(cmd.getLabel());
	}

}
