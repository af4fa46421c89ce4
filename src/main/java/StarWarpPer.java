import processing.core.PApplet;
import processing.core.PShape;
import processing.sound.SoundFile;

//In StarWarp you move to avoid stars, your score is recorded and your ship has two lives
//Essentially you get two hits then die
public class StarWarpPer extends PApplet {

    FrameTimer frameTimer; //The frame timer object used to record frames
    float targetFrameRate = 120; //Frame rate we ask for, the measured frameRate only reaches it after some frames
    boolean keys[]; //Simple array for multiple key inputs

    boolean doGameContinue; //Lets us know to continue the game after hitting enter

    SoundHandler soundHandler; //Class handling sound
    Ship ship; //Our players ship
    Star stars[]; //Star class array, this is our source of the bad things

    float moveRate; //Rate of which we move
    int totalStars; //Total derived stars
    int starCount; //Number of stars
    int startTime; //Start time
    int currentTime; //Current time
    int immuneTime; //Time until which we are immune to star hits after a hit
    int bestTime; //Best ship survival time
    int gameState;
    int storedFrame; //Stored frame number for filthy delays
    int waitTime; //Unused
    SoundFile backMusic; //Soundfile of the backMusic loaded

    public void setup() {
        frameRate(targetFrameRate); //We use 120fps
        starCount = 30; //Number of stars

        frameTimer = new FrameTimer(true); //Instantiate frame timer and indicate it to be shown
        keys = new boolean[3]; //Create key input
        soundHandler = new SoundHandler(this); //Load sound with this class

        ship = new Ship(); //Create the player ship
        stars = new Star[starCount]; //Define some stars
        totalStars = 0; //No stars derived yet
        moveRate = 2; //Default move rate

        startTime = 0;
        currentTime = 0;
        bestTime = 0;
        gameState = 0;

        gameBegin(); //We begin

        //Setup the star objects
        for (int i = 0; i < stars.length; i++) {
            stars[i] = new Star(); //Lets make some stars shall we, one at a time...
        }
    }

    public void draw() {

        soundHandler.playBackMusic(); //Play the background music, it has a check built in
        movementHandler(); //Check movement and handle if there is any

        background(0); //Clear the screen

        //Draw the stars
        for (int i = 0; i < stars.length; i++) {
            stars[i].move(); //Move each star down
            stars[i].drawStar(); //Draw it back to the screen at its new position
        }

        //Handle game state options below
        //Each enclosed statement specifies what does what
        switch (gameState) {
            case 0: //Initial screen

                //Draw the text to the screen
                textAlign(CENTER, BOTTOM);
                fill(255);
                textSize(60);
                stroke(0);
                strokeWeight(10);
                text("STAR WARP", width / 2, height / 3);
                textSize(45);
                fill(225);
                text("Press Enter to Play", width / 2, (height / 3) + 70);

                //Choose what to do based on if enter has been pressed, this is static though need to update to make pen drive style game
                if (doGameContinue) {
                    doGameContinue = !doGameContinue; //Toggle back
                    startTime = millis(); //Set new start time
                    immuneTime = millis() + 2000; //2 seconds of immunity
                    ship.resetPos(); //Set ship position
                    ship.setState(true, true, false); //Alive
                    gameState = 1; //Set game state
                }
                break;

            //Actual game screen
            case 1:

                //This is a seperate method because we need to consistently update it with the star positions
                ship.drawShip();

                currentTime = millis();

                //Draw time to the top of the screen
                textAlign(CENTER, TOP);
                fill(255);
                stroke(0);
                strokeWeight(10);
                textSize(45);
                text(displayTime(currentTime - startTime), width / 2, 5);

                //Check each star for a hit
                for (int i = 0; i < stars.length; i++) {
                    if (ship.checkColl(stars[i]) && immuneTime < millis()) { //Hits don't count while immune

                        //Starts true by default when lives are lost they are turned off in order
                        if (ship.hasShield && ship.hasHull) {
                            ship.hasShield = !ship.hasShield; //If you have a shield toggle
                            immuneTime = millis() + 2000; //Short immunity adjustment
                        } else if (!ship.hasShield && ship.hasHull) {
                            ship.hasHull = !ship.hasHull;
                            ship.isDead = true; //Simply deactivate the ship, knock off the hull
                        }

                    }
                }

                //When shield and hull are off we end game
                if (!ship.hasShield && !ship.hasHull) {

                    println("Current Best: " + bestTime + " new time: " + (currentTime - startTime));

                    //Set the best time
                    if (currentTime - startTime > bestTime) {
                        bestTime = currentTime - startTime;
                    }

                    ship.setState(false, false, true); //End LUL
                    gameState = 2;
                }

                break;

            case 2: //Game END screen

                //Draw the text
                textAlign(CENTER, TOP);
                fill(255);
                stroke(0);
                strokeWeight(10);
                textSize(45);
                text("High Score: " + displayTime(bestTime), width / 2, 5);

                //Duplicate of case 0 screen - this could be better to condense
                textAlign(CENTER, BOTTOM);
                fill(255);
                textSize(60);
                stroke(0);
                strokeWeight(10);
                text("STAR WARP", width / 2, height / 3);
                textSize(45);
                fill(225);
                text("Press Enter to Play Again", width / 2, (height / 3) + 70);

                //Choose what to do based on if enter has been pressed, this is static though need to update to make pen drive style game
                if (doGameContinue) {
                    doGameContinue = !doGameContinue; //Toggle back
                    startTime = millis(); //Set start time
                    immuneTime = millis() + 2000; //Immunity on
                    ship.resetPos(); //Reset the ship position
                    ship.setState(true, true, false); //Active ship
                    gameState = 1; //Game restart
                }
                break;
        }

        //Update and show the frame timer
        frameTimer.update();
        frameTimer.displayBar();

        //If you want to see frame time on the console stills, here it is
        frameTimer.displayConsole(8, "MS");

    }

    public void keyPressed() {

        //Filter incorrect keys
        if (key == CODED) {

            //Create state for multiple key input
            if (keyCode == LEFT) {
                keys[0] = true; //Yes it works!
            }
            if (keyCode == RIGHT) {
                keys[1] = true;
            }

        }

    }

    public void keyReleased() {

        //Toggle back down the key events, should not as reliant on this method but keeps code basic for understanding
        if (key == CODED) {
            if (keyCode == LEFT) {
                keys[0] = false;
            }
            if (keyCode == RIGHT) {
                keys[1] = false;
            }
        }

        //Enter can only be pressed when ship has died
        if (key == ENTER && !ship.hasShield && !ship.hasHull) {
            doGameContinue = true;
        }
    }

    //Simple method to handle movement
    public void movementHandler() {

        //Directional commands here
        if (keys[0]) {
            ship.moveShip(-moveRate);
        }
        if (keys[1]) {
            ship.moveShip(moveRate);
        }

    }

    //When game "begins" this sets up the ship - just calls the ship state, I wonder if this is needed
    public void gameBegin() {
        ship.setState(false, false, false);
    }

    //When game play
    public void gamePlay() {
        ship.setState(true, true, false);
    }

    //When game "ends" this sets up the ship
    public void gameEnd() {
        ship.setState(false, false, true);
    }

    //Does a simple timer system so we know how long we took to die, who wants to die first
    public String displayTime(int parMillis) {

        //Basically take your millis, remove just the ones place and convert it, take the new total millis, convert thousands place, take non thousands, etc etc
        int returnMillis = parMillis % 1000;
        int returnSecond;
        int returnMinute;

        //A big ole conditional making sure that if we got over 60 seconds the seconds are calculated down to 60's and the minutes both do not grow too large together (read messed up)
        if ((((parMillis - returnMillis) / 1000)) >= 60) {
            returnSecond = (((parMillis - returnMillis) / 1000)) % 60;
            returnMinute = (((parMillis - returnMillis) / 1000) - returnSecond) / 60;
        } else {
            returnSecond = (parMillis - returnMillis) / 1000;
            returnMinute = 0;
        }

        //Toss into a string and return
        return returnMinute + ":" + returnSecond + ":" + returnMillis;
    }

    class FrameTimer {

        float lastTime; //Millis recorded at the last frame
        float thisTime; //Millis recorded at this frame
        float calcTime; //Time between last frame and this frame
        float fontPlacement; //Where to place the stopwatch in the top corner (fact)
        int targetFrameTime; //This should be 1/60*1000, or ~16.6ms if your running at 60fps. If you run lower adjust. (fact)
        int storedFrame; //Displays the frame we last checked our FPS
        int fontSize; //Font size for the top corner warning
        float[] barSegments; //An array of floats storing the last times, used to graph the segmented bar
        boolean isShown; //View or don't on startup non toggle

        //Initializer for events, feed in the display wanted status
        FrameTimer(boolean bDisplayToggle) {

            lastTime = 0; //Our last time is its not now, its then and then its not now
            thisTime = 0; //THIS TIME is now
            storedFrame = 0; //Start at the zeroth frame

            //Font size (fact)
            fontSize = ((height + width) / 2) / 96; //We adjust size to scale from your resolution average.
            fontPlacement = (((height + width) / 2) / 19.5f); //Calculate placement in the top corner for cool fact

            //Calculate the ideal frametime based on framerate (fact). Good 60/120 testing
            targetFrameTime = parseInt(1000 / targetFrameRate);

            //Setup bar subdivisions (fact). Determines how many segments the bar has.
            //Each segment will represent 1 pixel in width. Keep the bar length in mind when adjusting this number.
            barSegments = new float[width];

            //For readability, reset each segment
            for (int i = 0; i <= barSegments.length - 1; i++) {
                barSegments[i] = 0;
            }

            isShown = bDisplayToggle; //Store the display option from in start (fact)
        }

        //Toggle the display of the diagnostics
        public void toggleShow() {
            isShown = !isShown; //Toggle the show
        }

        //Execute in draw loop, called every frame, must be through the class for the var to be accessed from this point
        public void update() {

            //Grab the first recorded millis, we will calculate the time between frames with this
            thisTime = millis();

            //Calculate and store the time difference between frames
            calcTime = thisTime - lastTime;

            //Push millis up, in essence we move millis into lastTime so we can safely log it
            lastTime = thisTime;

            //Save the information in the array, allows us to regulate the bar display
            for (int i = 0; i < barSegments.length - 1; i++) {
                barSegments[barSegments.length - i - 1] = barSegments[barSegments.length - i - 2];
            }

            //Finally set the zeroth time slot to the calculated time difference between frames, our segment is ready for output
            barSegments[0] = calcTime;

            //Note this does not display the diagnostics, see the displayTopCorner() to handle that
        }

        //Call only in draw loop, can set the number of frames between output to the console
        //It is possible to not use this method and output to the console every frame or do a multimodulo
        //calculation, by doing this we ensure the usage of consistent framerate calculation counts.
        public void displayConsole(int howManyFramesBetweenPrint, String displayType) {

            //We check the storedFrame, to see if we have surpassed the appropriate frame number
            if (isShown && frameCount >= storedFrame + howManyFramesBetweenPrint) {

                //We want the time per frame (MS)
                if ("MS".equals(displayType)) {

                    //Output the calculated time difference
                    println("Took: " + calcTime + " ms");
                } else
                //Does same as above but with FPS.
                if ("FPS".equals(displayType)) {

                    //This calculation will basically return the frames per second we observed
                    int calcFps = parseInt(1000 / calcTime);

                    //Output the calculated time difference
                    println("At: " + calcFps + " fps");
                } else {
                    println("Bad DisplayType, use either MS or FPS");
                }

                //Save the frame we last printed on
                storedFrame = frameCount;
            }
        }

        //Called from the draw loop, as this can change and we wish to continually update.
        public void displayTopCorner() {

            //Check bool for toggling
            if (isShown) {

                //The following code handles the color and warning size of the top corner
                if (calcTime <= targetFrameTime + 1) {
                    fill(0, 255, 0); //Green

                } else if (calcTime > targetFrameTime + 1 && calcTime <= targetFrameTime * 2) {
                    fill(224, 224, 0); //Yellow
                } else if (calcTime > targetFrameTime * 2 && calcTime <= targetFrameTime * 3) {
                    fill(255, 128, 0); //Orange
                } else {
                    fill(255, 0, 0); //Red
                }

                //Output the background rectangle, the 1.2 scales it slightly upwards to fit the text just a bit nicer
                rect(0, 0, fontPlacement * 1.2f, fontSize * 1.2f);

                //Color coding of the warning text based on time diff, return to originals afterwards
                fill(0);
                stroke(0); //Outline
                strokeWeight(1); //Outline weightm might convert to font to do bigger fat font
                textAlign(RIGHT, TOP); //Align text right so it gets out of the way

                text(calcTime + " ms", fontPlacement, 0); //Actual output

            }
        }

        //Display the little bar under the frame, helps to see perceived quality
        public void displayBar() {

            //Output the segmented bar at the bottom
            if (isShown) {

                //Run through the bar with our limited frame buffer, a width of 0 - DISPLAY_WIDTH can take no more then this components size safely
                for (int y = 0; y <= barSegments.length - 1; y++) {

                    //Check the segments value and output color accordingly
                    if (barSegments[y] <= targetFrameTime + 1) {
                        fill(0, 255, 0); //Green
                    } else if (barSegments[y] > targetFrameTime + 1 && barSegments[y] <= targetFrameTime * 2) {
                        fill(255, 255, 0); //Yellow
                    } else if (barSegments[y] > targetFrameTime * 2 && barSegments[y] <= targetFrameTime * 3) {
                        fill(255, 128, 0); //Orange
                    } else {
                        fill(255, 0, 0); //Red
                    }

                    //Draw the rectangle at the bottom left
                    noStroke();
                    rect(y, height, 1, -barSegments[y]); //We pass -value as height needs to extend upwards
                }
            }
        }

        //If you need to check the time for anything just call this nice guy, gal, or agender based person
        public float time() {
            return calcTime;
        }

    }

    //Responsible for holding the info for the players ship, the spaceship if you will
    class Ship {

        //State of the ship and its position
        boolean hasShield; //Shield effect
        boolean hasHull; //Physical effect
        boolean isDead; //I leave you because these things happen
        float posX; //X pos
        float posY; //Y pos of the ship
        PShape hull; //Outline of the bare hull, white
        PShape shield; //Outline of the shielded ship, light blue

        Ship() {

            //Set the starting position of the ship
            posX = constrain(width / 2, width * 0.05f, width * 0.95f);
            posY = height - height / 4;

            //Set the ship to initial active
            hasHull = true;
            hasShield = true;
            isDead = false;

            //Create the vertices of the ship, this is easier than making it in a PNG and loading it
            hull = createShape();
            hull.beginShape();
            hull.noFill(); //Player wants a little mystery, he needs some transparency this game
            hull.stroke(255); //Out line
            hull.strokeWeight(2); //Set the outline thickness
            hull.vertex(15, 0); //Point at top middle
            hull.vertex(30, 37.5f); //Point at bottom right
            hull.vertex(15, 30); //Point at bottom middleish
            hull.vertex(0, 37.5f); //Point at bottom left
            hull.endShape(CLOSE); //Hello, safe!

            //Same but the svlue, slightly blue
            shield = createShape();
            shield.beginShape();
            shield.noFill(); //Player wants a little mystery, he needs some transparency this game
            shield.stroke(192, 192, 255); //Out line
            shield.strokeWeight(2); //Set the outline thickness
            shield.vertex(15, 0); //Point at top middle
            shield.vertex(30, 37.5f); //Point at bottom right
            shield.vertex(15, 30); //Point at bottom middleish
            shield.vertex(0, 37.5f); //Point at bottom left
            shield.endShape(CLOSE); //Hello, safe!

        }

        //Set the ship state
        public void setState(boolean pShield, boolean pHull, boolean pDead) {
            hasShield = pShield;
            hasHull = pHull;
            isDead = pDead;
        }

        //Display the ship
        public void drawShip() {

            //Set a matrix
            pushMatrix();

            //Translate to our ship position so the vertices stay simple x/y pairs
            translate(posX, posY);

            //Draw the shield, center it as it was built from 0,0
            if (hasShield && hasHull && !isDead) {
                shape(shield, -15, -18.75f);

            } else if (!hasShield && hasHull && !isDead) {
                shape(hull, -15, -18.75f);
            }

            //Reset and get your matrix back to home
            popMatrix();
        }

        //Move the ship
        public void moveShip(float paramMove) {

            //Move the X position and constrain it to the screen
            posX = constrain(posX + paramMove, width * 0.05f, width * 0.95f);
            posY = height - height / 4;

        }

        //Reset the ships pos
        public void resetPos() {

            //Set the starting position of the ship
            posX = constrain(width / 2, width * 0.05f, width * 0.95f);
            posY = height - height / 4;
        }

        //Check to see if we have collided with an object, we have a simple rect vs point test, no pixel hit detection requirement exists for this lesson
        public boolean checkColl(Star st) {

            float calcLowPoint = st.yPos + 18.75f; //Calculate the lowest position of collision

            float calcHigPoint = st.yPos - st.sSize; //Calculate the heighest position of collision

            //Check height first
            if (calcLowPoint > posY && posY > calcHigPoint) {

                //Check width
                if (posX - 15 < st.xPos && st.xPos < posX + 15) {

                    return true; //Hit
                }

                return false; //Missed
            }

            return false; //Missed
        }
    }

    class SoundHandler {

        //Class initializer, called on startup
        SoundHandler(PApplet p) {

            //Load the file, must be in the data directory
            backMusic = new SoundFile(p, "01_Sucker_Punch.aiff");

            //Reset the frame to which the back music will be played on
            storedFrame = 0;
        }

        //Method used to update and play the sound in the modulo loop
        public void playBackMusic() {

            //Filthy hack, only check every 120 frames
            if (storedFrame + 120 <= frameCount) {

                //Check if sound is playing
                if (!backMusic.isPlaying()) {
                    backMusic.play();
                }

                //Save current frame
                storedFrame = frameCount;
            }
        }

    }

    //STAR - FALLING STAR, or Death Star, or the Star of David, whatever you call them they fall and you might die
    class Star {

        float xPos; //Fall positions
        float yPos;
        float fallSpeed; //How fast the star falls to the screen
        float sSize; //Size, can vary but for now is just changed just execute const assignment

        //Star constructor method, makes new star object
        Star() {
            yPos = random(-200, 0); //Fall in from the top
            xPos = random(0, width); //From 0 to full width of the screen
            fallSpeed = random(2, 4.5f); //Random fall speed
            sSize = 100; //Length of the star's trail
        }

        //Move the star down
        public void move() {
            yPos = yPos + fallSpeed;

            //Reposition if off the screen
            if (yPos > height + sSize) {
                yPos = random(-300, 0);
                xPos = random(0, width);
            }
        }

        //Draw star
        public void drawStar() {

            fill(192);

            stroke(192);
            strokeWeight(2);

            line(xPos, yPos, xPos, yPos - sSize);
        }

    }

    public void settings() {
        size(600, 1000);
    }

    //DO NOT EDIT
    public static void main(String[] passedArgs) {
        String[] appletArgs = new String[]{"--present", "--window-color=#666666", "--stop-color=#cccccc", "StarWarpPer"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }

}
