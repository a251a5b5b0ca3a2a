public final class MatchEngine
{
    private int totalTime = 0;
    /**
     * Match clock in ms, which updateMatch only grows while it is below 12001. checkCollisions
     * allows a duel only once it passes 12000 and sets it back to 0 when one starts, so duels are
     * at least 12 s of play apart.
     */
    private int matchTime = 0;
    /**
     * Milliseconds carried between updateCamera calls. The default camera branch spends them in
     * whole 50 ms easing steps and keeps the remainder modulo 50.
     */
    private int accumulatedTime = 0;
    /**
     * Draw order of all eight players. Values 0 to 3 index teamA, and 4 to 7 index teamB after
     * subtracting 4. sortPlayersByY reorders it by posY.
     */
    public int[] playerOrder = { 4, 5, 6, 7, 3, 2, 1, 0 };
    public int duelTime;
    public int[] animState = new int[2];
    public int[] animFrame = new int[2];
    /**
     * Duel state per side, with index 0 for home and 1 for the computer. In updateStates, 0 is
     * idle, 1 builds tackleDistance and stateTimer, and 3 lands the charged hit once animFrame
     * reaches 100. State 2 is a hold timed by passTimer that scales down the damage taken from a
     * state-3 hit, 4 resolves a strike when kickTimer reaches 400, and 5 waits until tackleTimer
     * reaches 1500.
     */
    public int[] teamState = new int[2];
    public int[] cooldown = new int[2];
    /**
     * Charge time in state 1, capped at 1500, which sets the reach of the state-3 hit. A landed
     * opponent strike clears it and an opponent hit halves it.
     */
    public int[] stateTimer = new int[2];
    public int[] kickTimer = new int[2];
    public int[] tackleTimer = new int[2];
    public boolean[] heavyHit = new boolean[2];
    public boolean[] shotFlag = new boolean[2];
    /**
     * Strike multiplier per side. Each resolved state-4 strike lowers it by 3 to no less than 2
     * (10, 7, 4, 2), and each resolved state-3 hit raises it by 2 up to 10.
     */
    private int[] kickPower = { 10, 10 };
    public int ballScreenX;
    public int ballScreenY;
    public int score;
    /**
     * While positive, startPass, cancelAction, startTackle and home duel presses do nothing for
     * that side. updateStates counts it down to 0.
     */
    public int[] stunTimer = { 0, 0 };
    /**
     * Team indices of the two duelling outfielders (home, computer). checkCollisions sets them
     * when it signals a duel, and resetTeamState, applyDuelResult and the duel camera read them.
     */
    public int[] activePlayer = { 0, 0 };
    /**
     * Set once a state-3 hit or state-4 strike has been resolved, so the resolve block runs once
     * per action while the animation keeps running. It is cleared when a new action starts.
     */
    public boolean[] stateLatch = new boolean[2];
    /**
     * Duel copies of the duellists' stamina. applyDuelResult clamps them at 0 and writes them back
     * to the Player objects.
     */
    public int[] stamina = new int[2];
    public int[] skill = new int[2];
    public int[] animDepth = new int[2];
    /**
     * Charge amount that grows faster with skill in state 1. Above 200 the hit keeps full power,
     * and at 400 or more a landed hit also stuns the target.
     */
    public int[] tackleDistance = new int[2];
    public int goalFlash;
    public int scoreDelta;
    public int totalScore;
    public int[] passTimer = new int[2];
    public boolean[] passDone = new boolean[2];
    public boolean[] wasDeflected = new boolean[2];
    /**
     * Eight wave and particle entries per side. randomizeWave restarts them together whenever a
     * hit or strike lands or a charge starts.
     */
    public int[][] wavePhase = new int[2][8];
    public int[][] waveAmplitude = new int[2][8];
    public int[][] particleVx = new int[2][8];
    public int[][] particleVy = new int[2][8];
    public int[][] particleLife = new int[2][8];
    /**
     * Length and elapsed time of the computer's state-2 hold. updateTeamAI ends the hold by
     * setting passDone once passElapsed exceeds passDuration.
     */
    public int passDuration;
    public int passElapsed;
    /**
     * Charge target for the computer. Its state-1 charge is released once stateTimer plus
     * tackleDistance reaches this value.
     */
    public int aiChargeLimit;
    private int longHoldCount;
    
    /**
     * Non-zero while a direction button is held. It is set to 1 on press, grown by updateMatch and
     * cleared by handleButtonRelease.
     */
    public int actionTimer;

    /**
     * Field size in world units. At 40 units per cell, fieldCols and fieldRows give the same size
     * in cells.
     */
    public int fieldWidth = 0;
    public int fieldCols = 0;
    public int fieldHeight = 0;
    public int fieldRows = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Top-left cell of the visible window, derived from the camera centre at the end of
     * updateCamera. findNearestPlayer uses it to test which players are on screen.
     */
    public int viewRow;
    public int viewCol;

    private int viewWidth;
    private int viewHeight;
    /**
     * Index into teamA of the outfielder the user steers. findNearestPlayer only switches it to 1,
     * 2 or 3.
     */
    int activePlayerIndex = 3;
    /**
     * Ball holder: 0 to 3 means teamA at that index, and 4 to 7 means teamB at the value minus 4.
     * It starts at -1 and is read as the holder while the ball is not in play.
     */
    int controlledPlayer = -1;
    /**
     * teamA index that a pass or keeper clearance is aimed at. The ball homes on this player while
     * passHomingTimer runs.
     */
    int passTarget = 3;
    /**
     * Milliseconds since the last automatic switch. Once this passes 400, updateMatch lets
     * findNearestPlayer pick again, and writing 401 makes the next eligible tick re-pick.
     */
    int switchCooldown = 0;
    int passHomingTimer = 0;
    /**
     * Armed to 2000 ms when fire is pressed next to a loose ball. If the player reaches the ball
     * before it runs out, checkBallPossession loads a 1600 charge so the ball is shot at once.
     */
    private int fireTimer = 0;

    public Player[] teamA = new Player[4];
    public Player[] teamB = new Player[4];
    /**
     * Goals per side, with home at index 0. The array is static, so every instance shares it, and
     * setFormation clears it.
     */
    public static int[] goalCount = { 0, 0 };
    public boolean teamAKicksOff = true;
    public Ball ball;

    public int kickCharge = 0;
    public boolean kickCharging = false;
    /**
     * Four bonus slots. bonusType -1 marks a free slot, bonusTimer is the remaining life in ms,
     * and bonusX and bonusY are world coordinates.
     */
    public int[] bonusX = new int[4];
    public int[] bonusY = new int[4];
    public int[] bonusTimer = new int[4];
    public int[] bonusType = new int[4];
    public int bonusSpawnTimer;
    public int bonusSpawnDelay;
    /**
     * Referee walker. While active it crosses the field along Y in direction refereeDir (1 means
     * increasing Y) and knocks players down. refereeCooldown is the ms left before it may appear
     * again.
     */
    public boolean refereeActive = false;
    public int refereeCooldown = 40000;
    public int refereeX = 0;
    public int refereeY = 0;
    public int refereeTimer = 0;
    public int refereeDir = -1;
    
    /**
     * Fills both teams with default players so the arrays hold players from the start.
     * setFormation must still run before updateMatch, because only it sets the ball and the field
     * size.
     */
    public MatchEngine(final int viewW, final int viewH)
    {
        for (int idx = 0; idx < 4; ++idx)
        {
            this.teamA[idx] = new Player();
            this.teamB[idx] = new Player();
        }
        this.viewWidth = viewW;
        this.viewHeight = viewH;
    }
    /**
     * Builds both sides and the field for a stage. Home stats are fixed, while stage selects the
     * away row of awayTeamStats (three values per player, twelve per team) and the fieldSizes row.
     * Goal counts and the kickoff side are reset, then resetPlay places everyone.
     */
    public final void setFormation(final int stage)
    {
        this.teamA[0] = new Player(true, GameConstants.homeKeeperStats[0], GameConstants.homeKeeperStats[1], GameConstants.homeKeeperStats[2], 0);
        this.teamA[1] = new Player(true, GameConstants.homePlayerStats[0][0], GameConstants.homePlayerStats[0][1], GameConstants.homePlayerStats[0][2], 1);
        this.teamA[2] = new Player(true, GameConstants.homePlayerStats[1][0], GameConstants.homePlayerStats[1][1], GameConstants.homePlayerStats[1][2], 2);
        this.teamA[3] = new Player(true, GameConstants.homePlayerStats[2][0], GameConstants.homePlayerStats[2][1], GameConstants.homePlayerStats[2][2], 3);
        this.teamB[0] = new Player(false, GameConstants.awayTeamStats[stage][0], GameConstants.awayTeamStats[stage][1], GameConstants.awayTeamStats[stage][2], 0);
        this.teamB[1] = new Player(false, GameConstants.awayTeamStats[stage][3], GameConstants.awayTeamStats[stage][4], GameConstants.awayTeamStats[stage][5], 1);
        this.teamB[2] = new Player(false, GameConstants.awayTeamStats[stage][6], GameConstants.awayTeamStats[stage][7], GameConstants.awayTeamStats[stage][8], 2);
        this.teamB[3] = new Player(false, GameConstants.awayTeamStats[stage][9], GameConstants.awayTeamStats[stage][10], GameConstants.awayTeamStats[stage][11], 3);
        this.fieldWidth = GameConstants.fieldSizes[stage][0];
        this.fieldHeight = GameConstants.fieldSizes[stage][1];
        // Cell counts use integer division, so a width of 6020 gives 150 columns and drops the
        // last 20 units.
        this.fieldCols = this.fieldWidth / 40;
        this.fieldRows = this.fieldHeight / 40;
        // Player reads the field size through static fields, so the latest setFormation applies to
        // every player.
        Player.fieldWidth = this.fieldWidth;
        Player.fieldHeight = this.fieldHeight;
        MatchEngine.goalCount[0] = 0;
        MatchEngine.goalCount[1] = 0;
        this.ball = new Ball(this.fieldWidth, this.fieldHeight);
        this.cameraX = this.fieldWidth >> 1;
        this.cameraY = this.fieldHeight >> 1;
        this.teamAKicksOff = true;
        this.resetPlay();
        this.matchTime = 0;
    }
    
    /**
     * Puts the players in kickoff positions with a new ball, and clears charges, pass homing and
     * bonus slots. It also parks the referee. Positions are twentieths of the field: teamA defends
     * the large-Y end and teamB the small-Y end.
     */
    public final void resetPlay()
    {
        this.fireTimer = 0;
        this.ball = new Ball(this.fieldWidth, this.fieldHeight);
        this.refereeActive = false;
        this.refereeCooldown = 20000;
        // Parks the referee at the same spot the inactive branch of updateReferee uses for the
        // current direction.
        if (this.refereeDir == 1)
        {
            this.refereeY = this.fieldHeight + 500;
        }
        else
        {
            this.refereeY = -500;
        }
        this.teamA[0].posY = 19 * this.fieldHeight / 20;
        this.teamA[0].posX = this.fieldWidth / 2;
        // Outfielders with stamina 1 or less are not moved, so a player that applyDuelResult sent
        // below the field stays there.
        if (this.teamA[1].stamina > 1)
        {
            this.teamA[1].posY = 16 * this.fieldHeight / 20;
            this.teamA[1].posX = this.fieldWidth / 2;
        }
        if (this.teamA[2].stamina > 1)
        {
            this.teamA[2].posY = 15 * this.fieldHeight / 20;
            // Picks a random column between 4/20 and 15/20 of the width. For a width of 8000, a
            // remainder of 0 gives 1600 and a remainder of 11 gives 6000.
            this.teamA[2].posX = (4 + StreetSoccerII.nextRandomBits() % 12) * this.fieldWidth / 20;
        }
        if (this.teamA[3].stamina > 1)
        {
            this.teamA[3].posY = 13 * this.fieldHeight / 20;
            this.teamA[3].posX = (6 + StreetSoccerII.nextRandomBits() % 8) * this.fieldWidth / 20;
        }
        this.teamB[0].posY = this.fieldHeight / 20;
        this.teamB[0].posX = this.fieldWidth / 2;
        if (this.teamB[1].stamina > 1)
        {
            this.teamB[1].posY = 4 * this.fieldHeight / 20;
            this.teamB[1].posX = this.fieldWidth / 2;
            // When teamB kicks off, the ball is placed on each fit teamB outfielder in turn, so
            // the last fit one of 1, 2 and 3 ends up with it.
            if (!this.teamAKicksOff)
            {
                this.ball.posX = this.teamB[1].posX;
                this.ball.posY = this.teamB[1].posY;
            }
        }
        if (this.teamB[2].stamina > 1)
        {
            this.teamB[2].posY = 5 * this.fieldHeight / 20;
            this.teamB[2].posX = (4 + StreetSoccerII.nextRandomBits() % 12) * this.fieldWidth / 20;
            if (!this.teamAKicksOff)
            {
                this.ball.posX = this.teamB[2].posX;
                this.ball.posY = this.teamB[2].posY;
            }
        }
        if (this.teamB[3].stamina > 1)
        {
            this.teamB[3].posY = 7 * this.fieldHeight / 20;
            this.teamB[3].posX = (6 + StreetSoccerII.nextRandomBits() % 8) * this.fieldWidth / 20;
            if (!this.teamAKicksOff)
            {
                this.ball.posX = this.teamB[3].posX;
                this.ball.posY = this.teamB[3].posY;
            }
        }
        for (int idx = 0; idx < 4; ++idx)
        {
            this.teamA[idx].reset();
            this.teamB[idx].reset();
        }
        this.cameraX = this.fieldWidth >> 1;
        this.cameraY = this.fieldHeight >> 1;
        // The camera and view window are set before findNearestPlayer, because its on-screen test
        // reads viewRow and viewCol.
        this.updateCamera(1);
        this.activePlayerIndex = this.findNearestPlayer();
        this.goalFlash = 0;
        if (this.teamAKicksOff)
        {
            this.ball.posX = this.teamA[this.activePlayerIndex].posX;
            this.ball.posY = this.teamA[this.activePlayerIndex].posY;
        }
        this.kickCharge = 0;
        this.passHomingTimer = 0;
        for (int idx = 0; idx < 4; ++idx)
        {
            this.bonusType[idx] = -1;
        }
        this.bonusSpawnDelay = 4000;
        this.bonusSpawnTimer = 0;
    }
    /**
     * One match tick of dt ms, and the step order matters. Possession, pickups, slides and the
     * referee are settled before AI and movement, and the draw order is sorted after movement. The
     * ball then moves freely or with its holder, a released kick is carried out, bonuses spawn,
     * and the camera follows last.
     */
    public final void updateMatch(final int dt)
    {
        this.totalTime += dt;
        if (this.matchTime < 12001)
        {
            this.matchTime += dt;
        }
        // This is set on every tick, so a resetPlay made after this point gives the ball to teamA
        // unless the flag is cleared first.
        this.teamAKicksOff = true;
        if (this.actionTimer != 0)
        {
            this.actionTimer += dt;
            // A direction press held over 2 s counts towards longHoldCount. Match action 12 is
            // raised only for the first three.
            if (this.actionTimer > 2000)
            {
                ++this.longHoldCount;
                if (this.longHoldCount < 4)
                {
                    StreetSoccerII.nextMatchAction = 12;
                }
                this.actionTimer = 0;
            }
        }
        // Players can only take the ball while it is below height 100 and its resetTimer, set
        // after kicks, has run out.
        if (this.ball.height < 100 && this.ball.resetTimer <= 0)
        {
            this.checkBallPossession(dt);
        }
        if (this.fireTimer > 0)
        {
            this.fireTimer -= dt;
        }
        this.collectBonus(dt);
        this.checkCollisions(dt);
        this.updateReferee(dt);
        // Auto-switching runs only while the ball is slower than 1333 and is either in play or
        // held by a teamB outfielder (values above 4). switchCooldown must first pass 400 ms.
        if (this.ball.speed < 1333 && ((!this.ball.inPlay && this.controlledPlayer > 4) || this.ball.inPlay))
        {
            if (this.switchCooldown > 400)
            {
                this.activePlayerIndex = this.findNearestPlayer();
            }
            else
            {
                this.switchCooldown += dt;
            }
        }
        // Keeper save needs the keeper in state 5 or more and the ball inside a box whose
        // half-sizes come from projectY and projectX. The ball must also be heading at 1800 or
        // more, towards teamA's goal, and be slower than 1666. It is sent back upfield at a random
        // heading from 450 to 1349, with its X kept within 200 of the keeper.
        if (this.teamA[0].state >= 5 && Math.abs(this.teamA[0].posX - this.ball.posX) < this.teamA[0].projectY(dt, this.ball.mirrorY) && Math.abs(this.teamA[0].posY - this.ball.posY) < this.teamA[0].projectX(dt, this.ball.mirrorY) && this.ball.heading >= 1800 && this.ball.speed < 1666)
        {
            this.ball.posY = this.teamA[0].posY;
            this.ball.kick(450 + StreetSoccerII.nextRandomBits() % 900, 500);
            this.ball.posX = Math.min(this.teamA[0].posX + 200, this.ball.posX);
            this.ball.posX = Math.max(this.teamA[0].posX - 200, this.ball.posX);
        }
        // Same save for teamB, whose goal is at small Y. It takes balls with heading up to 1800
        // and returns them at 2250 to 3149.
        if (this.teamB[0].state >= 5 && Math.abs(this.teamB[0].posX - this.ball.posX) < this.teamB[0].projectY(dt, this.ball.mirrorY) && Math.abs(this.teamB[0].posY - this.ball.posY) < this.teamB[0].projectX(dt, this.ball.mirrorY) && this.ball.heading <= 1800 && this.ball.speed < 1666)
        {
            this.ball.posY = this.teamB[0].posY;
            this.ball.kick(2250 + StreetSoccerII.nextRandomBits() % 900, 500);
            this.ball.posX = Math.min(this.teamB[0].posX + 200, this.ball.posX);
            this.ball.posX = Math.max(this.teamB[0].posX - 200, this.ball.posX);
        }
        for (int idx = 0; idx < 4; ++idx)
        {
            // The keeper is always AI-driven. The other teamA players decide their own moves,
            // except the one the user steers.
            if (idx != this.activePlayerIndex || idx == 0)
            {
                this.teamA[idx].decideMove(dt, this.ball.posX, this.ball.posY, this.ball.speed, this.ball.heading, this.ball.height, this.ball.inPlay, this.controlledPlayer, this.teamA[1].stamina, this.teamA[3].stamina);
            }
            if (this.ball.inPlay || this.controlledPlayer != idx + 4)
            {
                this.teamB[idx].decideMove(dt, this.ball.posX, this.ball.posY, this.ball.speed, this.ball.heading, this.ball.height, this.ball.inPlay, this.controlledPlayer, this.teamB[1].stamina, this.teamB[3].stamina);
            }
            else
            {
                // the computer side carries the ball
                this.updateAiPlayer(dt);
            }
        }
        for (int idx = 0; idx < 4; ++idx)
        {
            // Movement for all eight players is applied only after every decision above has been
            // made.
            this.teamA[idx].advance(dt);
            this.teamB[idx].advance(dt);
        }
        this.sortPlayersByY(dt);
        if (this.ball.airTime > 0)
        {
            this.ball.airTime -= dt;
            this.ball.updateParticles(dt);
        }
        if (this.ball.inPlay)
        {
            // a pass still in flight keeps homing on its receiver
            if (this.passHomingTimer > 0 && this.teamA[this.passTarget].isIdle())
            {
                // Each tick the heading is re-aimed at the receiver with angleTo. Within 50 units
                // on both axes the homing stops and resetTimer is cleared, so the receiver can
                // take the ball at once.
                this.passHomingTimer -= dt;
                this.ball.heading = this.angleTo(this.ball.posX, this.ball.posY, this.teamA[this.passTarget].posX, this.teamA[this.passTarget].posY);
                if (Math.abs(this.ball.posX - this.teamA[this.passTarget].posX) < 50 && Math.abs(this.ball.posY - this.teamA[this.passTarget].posY) < 50)
                {
                    this.passHomingTimer = 0;
                    this.ball.resetTimer = 0;
                }
            }
            else
            {
                // Homing is dropped as soon as the receiver is not idle, so a receiver who falls
                // or slides gets a straight ball.
                this.passHomingTimer = 0;
            }
            this.ball.updatePhysics(dt);
        }
        else
        {
            this.passHomingTimer = 0;
            // With a held ball, updateTrajectory moves the ball using the holder's position and
            // headings. teamB holders are stored as index plus 4.
            if (this.controlledPlayer < 4)
            {
                this.ball.updateTrajectory(dt, this.teamA[this.controlledPlayer].heading, this.teamA[this.controlledPlayer].targetHeading, this.teamA[this.controlledPlayer].posX, this.teamA[this.controlledPlayer].posY);
            }
            else
            {
                this.ball.updateTrajectory(dt, this.teamB[this.controlledPlayer - 4].heading, this.teamB[this.controlledPlayer - 4].targetHeading, this.teamB[this.controlledPlayer - 4].posX, this.teamB[this.controlledPlayer - 4].posY);
            }
            if (this.kickCharging && !this.ball.inPlay && this.controlledPlayer < 4)
            {
                // The kick charge fills at twice real time, so the 2000 cap is reached after 1
                // s of holding.
                this.kickCharge += dt << 1;
            }
            else if (this.kickCharging)
            {
                this.kickCharging = false;
                this.kickCharge = 0;
            }
            // The charge is capped at 2000 and charging stops, so the check below fires the shot
            // in this same tick without a release.
            if (this.kickCharging && this.kickCharge > 2000)
            {
                this.kickCharging = false;
                this.kickCharge = 2000;
            }
            // A kick is carried out once charging has stopped with some charge left, which happens
            // on release or at the cap. Losing the ball zeroes kickCharge, so no kick follows.
            if (!this.kickCharging && this.kickCharge > 0 && !this.ball.inPlay && this.controlledPlayer < 4)
            {
                // Close in front of the opposing goal (heading 450 to 1350, within 1333 of the
                // centre line and posY below 2000), any press becomes a full-power shot.
                if (this.teamA[this.activePlayerIndex].heading >= 450 && this.teamA[this.activePlayerIndex].heading < 1351 && this.teamA[this.activePlayerIndex].posX > this.fieldWidth / 2 - 1333 && this.teamA[this.activePlayerIndex].posX < this.fieldWidth / 2 + 1333 && this.teamA[this.activePlayerIndex].posY < 2000)
                {
                    this.kickCharge = Math.max(this.kickCharge, 2000);
                }
                // Charges under 500, that is presses under about 250 ms, pass instead of shooting.
                // A holder with tackleTimer running always shoots.
                if (this.kickCharge < 500 && this.teamA[this.controlledPlayer].tackleTimer < 1)
                {
                    // short press: pass to a teammate picked by the active player's role
                    this.passTarget = 3;
                    if (this.teamA[this.activePlayerIndex].role == 1)
                    {
                        if (this.ball.posY > this.fieldHeight >> 1 || this.teamA[3].stamina < 0)
                        {
                            this.passTarget = 2;
                        }
                    }
                    else if (this.teamA[this.activePlayerIndex].role == 3)
                    {
                        if (this.ball.posY > this.fieldHeight >> 1 && this.teamA[2].stamina < 1)
                        {
                            this.passTarget = 1;
                        }
                        else
                        {
                            this.passTarget = 2;
                        }
                    }
                    else if (this.teamA[this.activePlayerIndex].role == 2)
                    {
                        if (this.ball.posY > this.fieldHeight >> 1 && this.teamA[3].stamina < 1)
                        {
                            this.passTarget = 1;
                        }
                    }
                    // Unfit or fallen targets are skipped in the cycle 1, 2, 3, with 0 replaced by
                    // 1, so the keeper is never chosen. For example, if 3 is unavailable, 1 is
                    // tried next.
                    while (this.teamA[this.passTarget].stamina < 1 || this.teamA[this.passTarget].fallTimer > 0)
                    {
                        this.passTarget = (this.passTarget + 1) % 4;
                        if (this.passTarget == 0)
                        {
                            this.passTarget = 1;
                        }
                    }
                    int angle = this.angleTo(this.ball.posX, this.ball.posY, this.teamA[this.passTarget].posX, this.teamA[this.passTarget].posY);
                    // If the cycle lands on the passer, the ball goes straight along its heading.
                    // Otherwise the passer turns to the pass direction rounded down to a multiple
                    // of 450, so 1300 becomes 900.
                    if (this.passTarget == this.activePlayerIndex)
                    {
                        angle = this.teamA[this.activePlayerIndex].heading;
                    }
                    else
                    {
                        this.teamA[this.activePlayerIndex].heading = this.teamA[this.activePlayerIndex].targetHeading = angle / 450 * 450;
                    }
                    this.teamA[this.controlledPlayer].startSlide();
                    this.ball.kick(angle, 1200);
                    if (this.passTarget != this.activePlayerIndex)
                    {
                        this.passHomingTimer = 3000;
                        // The resetTimer stops the passer from instantly regaining the ball.
                        // passHomingTimer lets the ball home on the receiver for up to 3 s.
                        this.ball.resetTimer = 300;
                    }
                }
                else
                {
                    // longer press: shot, aimed beside the opposing keeper when in range
                    this.kickCharge = Math.max(this.kickCharge, 800);
                    int targetHeading = this.teamA[this.controlledPlayer].targetHeading;
                    // Aim assist applies when the shooter is in the upper two thirds and either
                    // more than 500 from the top line or within 800 of the centre. It must also
                    // face the goal from the matching side: heading up to 900 left of centre +
                    // 1000, or 900 to 1800 right of centre - 1000. An active tackleTimer skips
                    // both checks.
                    if (((this.teamA[this.controlledPlayer].posY < 2 * this.fieldHeight / 3 && (this.teamA[this.controlledPlayer].posY > 500 || Math.abs(this.teamA[this.controlledPlayer].posX - this.fieldWidth / 2) < 800)) || this.teamA[this.controlledPlayer].tackleTimer > 0) && ((this.teamA[this.controlledPlayer].posX < (this.fieldWidth >> 1) + 1000 && targetHeading <= 900) || (this.teamA[this.controlledPlayer].posX > (this.fieldWidth >> 1) - 1000 && targetHeading >= 900 && targetHeading <= 1800) || this.teamA[this.controlledPlayer].tackleTimer > 0))
                    {
                        // Downward headings are folded onto the upward diagonals: 1800 and above
                        // becomes 1350, and 0 becomes 450. This keeps the sine positive.
                        if (targetHeading >= 1800)
                        {
                            targetHeading = 1350;
                        }
                        else if (targetHeading < 1)
                        {
                            targetHeading = 450;
                        }
                        int sinValue = sin(targetHeading);
                        if (sinValue == 0)
                        {
                            ++sinValue;
                        }
                        // distance is the path length to the line y = 0 along the heading, and
                        // landingX is where the path crosses it. For posY 3000 at heading 900
                        // (sine 1000), distance is 3000 and landingX equals the ball's X.
                        final int distance = this.ball.posY * 1000 / sinValue;
                        final int landingX = this.ball.posX + distance * cos(targetHeading) / 1000;
                        int aimX;
                        // The shot aims past a goal edge 666 from the centre, on the side away
                        // from the keeper. A random amount pushes it further out, growing with
                        // distance (posY / 50) and with the miss distance, and shrinking with
                        // skill.
                        if (this.teamB[0].posX > this.fieldWidth >> 1)
                        {
                            final int goalX = (this.fieldWidth >> 1) - 666;
                            aimX = goalX - StreetSoccerII.nextRandomBits() % Math.min(1333, Math.abs(landingX - goalX) + 1) * (this.ball.posY / 50) / this.teamA[this.controlledPlayer].skill;
                        }
                        else
                        {
                            final int goalX = (this.fieldWidth >> 1) + 666;
                            aimX = goalX + StreetSoccerII.nextRandomBits() % Math.min(1333, Math.abs(landingX - goalX) + 1) * (this.ball.posY / 50) / this.teamA[this.controlledPlayer].skill;
                        }
                        final int offsetX = this.ball.posX - aimX;
                        // Turns the aim point back into a heading with the same ratio as angleTo.
                        // An offset of 0 gives 900, and an aim 3000 left of a ball at posY 3000
                        // gives 900 + 450 = 1350.
                        targetHeading = 900 + offsetX * 900 / (this.ball.posY + Math.abs(offsetX));
                    }
                    // Stored headings are rounded to the nearest multiple of 450, so 1100 becomes
                    // 900 and 1200 becomes 1350. The kick itself keeps the exact heading.
                    this.teamA[this.controlledPlayer].heading = this.teamA[this.controlledPlayer].targetHeading = (targetHeading + 225) / 450 * 450;
                    // With tackleTimer running, shot power is fixed at 2666. Otherwise it is skill
                    // * charge / 90, so skill 90 and a full 2000 charge give 2000.
                    if (this.teamA[this.controlledPlayer].tackleTimer > 0)
                    {
                        this.ball.kick(targetHeading, 2666);
                    }
                    else
                    {
                        this.ball.kick(targetHeading, this.teamA[this.controlledPlayer].skill * this.kickCharge / 90);
                    }
                    this.teamA[this.controlledPlayer].startSlide();
                }
                this.kickCharge = 0;
                this.fireTimer = 0;
            }
        }
        this.spawnBonus(dt);
        this.updateCamera(dt);
    }
    
    /**
     * Steers and kicks for the teamB outfielder who holds the ball. updateMatch calls it once per
     * tick while the ball is not in play and controlledPlayer is 4 or more. Steering and kicking
     * are separate random checks.
     */
    private void updateAiPlayer(final int dt)
    {
        // Re-aims with chance dt/1000 per tick. While the holder faces up the field (heading below
        // 1800), away from teamA's goal, it re-aims on every tick.
        if (StreetSoccerII.nextRandomBits() % 1000 < dt || this.teamB[this.controlledPlayer - 4].heading < 1800)
        {
            int tx = 0;
            int ty = 0;
            int aimX;
            // Near the left edge, or when not near the right edge and heading right, the aim
            // drifts right by -200 to 1799. Near the right edge, or heading left away from the
            // left edge, it drifts left. Otherwise it wanders up to 500 either way.
            if (this.teamB[this.controlledPlayer - 4].posX >= 1000 && (this.teamB[this.controlledPlayer - 4].posX >= this.fieldWidth - 1000 || cos(this.teamB[this.controlledPlayer - 4].targetHeading) <= 0))
            {
                if (this.teamB[this.controlledPlayer - 4].posX <= this.fieldWidth - 1000 && (this.teamB[this.controlledPlayer - 4].posX <= 1000 || cos(this.teamB[this.controlledPlayer - 4].targetHeading) >= 0))
                {
                    aimX = this.teamB[this.controlledPlayer - 4].posX - 500 + StreetSoccerII.nextRandomBits() % 1000;
                }
                else
                {
                    aimX = this.teamB[this.controlledPlayer - 4].posX + 200 - StreetSoccerII.nextRandomBits() % 2000;
                }
            }
            else
            {
                aimX = this.teamB[this.controlledPlayer - 4].posX - 200 + StreetSoccerII.nextRandomBits() % 2000;
            }
            // Aim Y lies from 100 above to 1899 below the holder, so the carrier mostly runs
            // towards teamA's goal.
            int aimY = this.teamB[this.controlledPlayer - 4].posY - 100 + StreetSoccerII.nextRandomBits() % 2000;
            // If the user's active player is level (within 500 in Y) and just to one side, the
            // carrier sidesteps 1000 away from it and aims 1000 further down. If that player is
            // within 1000 and sliding, the aim can move 800 in X and 800 down.
            if (Math.abs(this.teamB[this.controlledPlayer - 4].posY - this.teamA[this.activePlayerIndex].posY) < 500)
            {
                if (this.teamB[this.controlledPlayer - 4].posX > this.teamA[this.activePlayerIndex].posX && this.teamB[this.controlledPlayer - 4].posX < this.teamA[this.activePlayerIndex].posX + 500)
                {
                    aimX = this.teamB[this.controlledPlayer - 4].posX + 1000;
                }
                else if (this.teamB[this.controlledPlayer - 4].posX < this.teamA[this.activePlayerIndex].posX && this.teamB[this.controlledPlayer - 4].posX > this.teamA[this.activePlayerIndex].posX - 500)
                {
                    aimX = this.teamB[this.controlledPlayer - 4].posX - 1000;
                }
                aimY = this.teamB[this.controlledPlayer - 4].posY + 1000;
            }
            else if (Math.abs(this.teamB[this.controlledPlayer - 4].posY - this.teamA[this.activePlayerIndex].posY) < 1000 && this.teamA[this.activePlayerIndex].kickTimer > 0)
            {
                if (this.teamB[this.controlledPlayer - 4].posX + 500 > this.teamA[this.activePlayerIndex].posX && this.teamA[this.activePlayerIndex].heading > 900 && this.teamA[this.activePlayerIndex].heading < 2700)
                {
                    aimX = this.teamB[this.controlledPlayer - 4].posX + 800;
                }
                else if (this.teamB[this.controlledPlayer - 4].posX - 500 < this.teamA[this.activePlayerIndex].posX && (this.teamA[this.activePlayerIndex].heading < 900 || this.teamA[this.activePlayerIndex].heading > 2700))
                {
                    aimX = this.teamB[this.controlledPlayer - 4].posX + 800;
                }
                aimY = this.teamB[this.controlledPlayer - 4].posY + 800;
            }
            // The heading is snapped to the nearest multiple of 450 and wrapped into 0..3599.
            final int turn = (this.angleTo(this.teamB[this.controlledPlayer - 4].posX, this.teamB[this.controlledPlayer - 4].posY, aimX, aimY) + 225) / 450 * 450 % 3600;
            this.teamB[this.controlledPlayer - 4].setTargetHeading(turn);
        }
        // The chance to kick rises with depth. With dt 50 the threshold is 3500 at posY 0 and 3200
        // at posY equal to fieldHeight, so a uniform draw from 0..3999 kicks on about 12.5% versus
        // 20% of ticks.
        if (StreetSoccerII.nextRandomBits() % 4000 > 3500 - dt * (6 * this.teamB[this.controlledPlayer - 4].posY) / this.fieldHeight)
        {
            int targetX = this.fieldWidth >> 1;
            int targetY = this.fieldHeight >> 1;
            // kind 1 means no kick, and 2 and 3 are passes to a teammate lower down. Kinds 4 to 6
            // are shots at a spot on teamA's goal line (targetY = fieldHeight), and 7 is a shot
            // with tackleTimer running. Kinds 4 to 7 also get longer resetTimer and power ranges.
            int kind = 1;
            if (this.teamB[this.controlledPlayer - 4].role == 1)
            {
                if (this.teamB[3].stamina > 0 && this.teamB[3].posY > this.teamB[this.controlledPlayer - 4].posY)
                {
                    targetX = this.teamB[3].posX;
                    targetY = this.teamB[3].posY;
                    kind = 3;
                }
                else if (this.teamB[2].stamina > 0 && this.teamB[2].posY > this.teamB[this.controlledPlayer - 4].posY)
                {
                    targetX = this.teamB[2].posX;
                    targetY = this.teamB[2].posY;
                    kind = 2;
                }
                else
                {
                    targetX = this.fieldWidth / 2 - 1333 + StreetSoccerII.nextRandomBits() % 2666;
                    targetY = this.fieldHeight;
                    kind = 4;
                }
            }
            else if (this.teamB[this.controlledPlayer - 4].role == 2)
            {
                if (this.teamB[3].stamina > 0 && this.teamB[this.controlledPlayer - 4].posY < 3 * this.fieldHeight / 4 && this.teamB[3].posY > this.teamB[this.controlledPlayer - 4].posY)
                {
                    targetX = this.teamB[3].posX;
                    targetY = this.teamB[3].posY;
                    kind = 2;
                }
                else if (StreetSoccerII.nextRandomBits() % 1000 < 400 && this.teamB[this.controlledPlayer - 4].posY > this.fieldHeight >> 1)
                {
                    targetX = this.fieldWidth / 2 - 1333 + StreetSoccerII.nextRandomBits() % 2666;
                    targetY = this.fieldHeight;
                    kind = 5;
                }
            }
            else if (this.teamB[this.controlledPlayer - 4].role == 3)
            {
                // Role 3 in the upper half kicks only when the 1% roll gives kind 6, or when
                // tackleTimer runs. Otherwise the target is set but kind stays 1.
                if (this.teamB[this.controlledPlayer - 4].posY < this.fieldHeight >> 1)
                {
                    targetX = this.fieldWidth / 2 - 2000 + StreetSoccerII.nextRandomBits() % 4000;
                    targetY = this.fieldHeight;
                    if (StreetSoccerII.nextRandomBits() % 1000 < 10)
                    {
                        kind = 6;
                    }
                }
                else if (this.teamB[this.controlledPlayer - 4].posY < 3 * this.fieldHeight / 4 && StreetSoccerII.nextRandomBits() % 1000 < 250)
                {
                    targetX = this.fieldWidth / 2 - 1333 + StreetSoccerII.nextRandomBits() % 2666;
                    targetY = this.fieldHeight;
                    kind = 5;
                }
                else if (this.teamB[this.controlledPlayer - 4].posY > 3 * this.fieldHeight / 4 && StreetSoccerII.nextRandomBits() % 1000 < 500)
                {
                    // The shot side depends on teamA's keeper X and on the X of the teamA entry
                    // with the holder's index. The target lands up to 1141 from the goal centre.
                    if ((this.teamA[0].posX < this.fieldWidth >> 1 && this.teamA[this.controlledPlayer - 4].posX > this.fieldWidth / 3) || this.teamA[this.controlledPlayer - 4].posX > 2 * this.fieldWidth / 3)
                    {
                        targetX = (this.fieldWidth >> 1) + StreetSoccerII.nextRandomBits() % 1142;
                    }
                    else
                    {
                        targetX = (this.fieldWidth >> 1) - StreetSoccerII.nextRandomBits() % 1142;
                    }
                    targetY = this.fieldHeight;
                    kind = 6;
                }
            }
            // With tackleTimer running, any chosen kick becomes kind 7, aimed up to 1199 from the
            // goal centre with at least 2400 power.
            if (this.teamB[this.controlledPlayer - 4].tackleTimer > 0 && kind > 1)
            {
                kind = 7;
                if ((this.teamA[0].posX < this.fieldWidth >> 1 && this.teamA[this.controlledPlayer - 4].posX > this.fieldWidth / 3) || this.teamA[this.controlledPlayer - 4].posX > 2 * this.fieldWidth / 3)
                {
                    targetX = (this.fieldWidth >> 1) + StreetSoccerII.nextRandomBits() % 1200;
                }
                else
                {
                    targetX = (this.fieldWidth >> 1) - StreetSoccerII.nextRandomBits() % 1200;
                }
                targetY = this.fieldHeight;
            }
            final int angle = this.angleTo(this.ball.posX, this.ball.posY, targetX, targetY);
            // Only kinds above 1 kick. Power is 1000 plus a random extra capped at 1333; for kind
            // 4 the draw is 0..1999 scaled by skill/90, so skill 90 gives 1000 to 2333.
            if (kind > 1)
            {
                this.teamB[this.controlledPlayer - 4].heading = this.teamB[this.controlledPlayer - 4].targetHeading = angle / 450 * 450;
                int duration = 1000 + Math.min(1333, this.teamB[this.controlledPlayer - 4].skill * (StreetSoccerII.nextRandomBits() % (kind * 2000 / 4)) / 90);
                if (this.teamB[this.controlledPlayer - 4].tackleTimer > 0)
                {
                    duration = Math.max(2400, duration);
                }
                this.ball.kick(angle, duration);
                // A resetTimer of kind * 100 ms stops anyone catching the ball at once.
                // switchCooldown 401 lets the user's side re-pick its nearest player on the next
                // eligible tick.
                this.ball.resetTimer = kind * 100;
                this.switchCooldown = 401;
                this.teamB[this.controlledPlayer - 4].startSlide();
            }
        }
    }
    
    /**
     * Moves the camera centre (world units) and the view window. currentAction 1 to 4 follows the
     * duelling players, 6 follows savedCameraX plus zoomOffset, 13 drifts off the field, and any
     * other value follows the ball. Every path ends with the same clamps.
     */
    public final void updateCamera(final int dt)
    {
        if (StreetSoccerII.currentAction != 1 && StreetSoccerII.currentAction != 3 && StreetSoccerII.currentAction != 2 && StreetSoccerII.currentAction != 4)
        {
            if (StreetSoccerII.currentAction == 6)
            {
                this.cameraX = StreetSoccerII.savedCameraX + StreetSoccerII.zoomOffset;
            }
            else if (StreetSoccerII.currentAction == 13)
            {
                final int targetY = this.fieldHeight + 2000;
                int targetX;
                // When no teamA outfielder has stamina left, the camera drifts out past the left
                // side; otherwise it drifts past the right side.
                if (this.teamA[1].stamina < 1 && this.teamA[2].stamina < 1 && this.teamA[3].stamina < 1)
                {
                    targetX = -520;
                }
                else
                {
                    targetX = this.fieldWidth + 520;
                }
                if (this.cameraY != targetY)
                {
                    // Eases by (target - camera) * dt / 1024, so dt 100 closes about 10% of the
                    // gap. The shift rounds towards negative infinity.
                    this.cameraY += (targetY - this.cameraY) * dt >> 10;
                }
                if (this.cameraX != targetX)
                {
                    this.cameraX += (targetX - this.cameraX) * dt >> 10;
                }
            }
            else
            {
                int targetX = this.ball.posX;
                int targetY = this.ball.posY;
                // In matchPhase 4 with the ball past the top edge, the camera centres above the
                // user's player, and a teamB holder value is replaced by activePlayerIndex. Past
                // the bottom edge it follows teamB index 3 unless a teamB outfielder already holds
                // the ball.
                if (StreetSoccerII.matchPhase == 4 && this.ball.posY < 0)
                {
                    if (this.controlledPlayer > 3)
                    {
                        this.controlledPlayer = this.activePlayerIndex;
                    }
                    targetX = this.teamA[this.controlledPlayer].posX;
                    targetY = this.teamA[this.controlledPlayer].posY - (this.viewWidth >> 2) * 40;
                }
                else if (StreetSoccerII.matchPhase == 4 && this.ball.posY > this.fieldHeight)
                {
                    if (this.controlledPlayer < 5)
                    {
                        this.controlledPlayer = 7;
                    }
                    targetX = this.teamB[this.controlledPlayer - 4].posX;
                    targetY = this.teamB[this.controlledPlayer - 4].posY + (this.viewWidth >> 2) * 40;
                }
                else if (this.ball.inPlay && this.ball.speed > 0)
                {
                    // While the ball moves, the camera leads along its heading by a quarter of the
                    // view in cells times 40. A view 16 cells wide leads by up to 160 units in X.
                    targetX = this.ball.posX + (this.viewWidth >> 2) * cos(this.ball.heading) * 40 / 1000;
                    targetY = this.ball.posY - (this.viewHeight >> 2) * sin(this.ball.heading) * 40 / 1000;
                }
                else if (this.controlledPlayer < 4 && !this.ball.inPlay)
                {
                    targetX = this.teamA[this.controlledPlayer].posX + (this.viewWidth >> 2) * cos(this.teamA[this.controlledPlayer].heading) * 40 / 1000;
                    targetY = this.teamA[this.controlledPlayer].posY - (this.viewHeight >> 2) * sin(this.teamA[this.controlledPlayer].heading) * 40 / 1000;
                }
                else if (!this.ball.inPlay)
                {
                    targetX = this.teamB[this.controlledPlayer - 4].posX + (this.viewWidth >> 2) * cos(this.teamB[this.controlledPlayer - 4].heading) * 40 / 1000;
                    targetY = this.teamB[this.controlledPlayer - 4].posY - (this.viewHeight >> 2) * sin(this.teamB[this.controlledPlayer - 4].heading) * 40 / 1000;
                }
                // Each full 50 ms of accumulated time moves the camera by a tenth of the gap
                // measured at the start of the call. For example, 120 ms gives two steps (20%) and
                // carries 20 ms. While the ball is in the air the X gap counts four times, giving
                // 40% per step.
                int dx = this.cameraX - targetX;
                this.accumulatedTime += dt;
                if (this.ball.airTime > 0)
                {
                    dx <<= 2;
                }
                // ease towards the target once per 50 ms step
                for (int idx = 0; idx < this.accumulatedTime / 50; ++idx)
                {
                    this.cameraX -= dx / 10;
                }
                final int dy = this.cameraY - targetY;
                for (int idx = 0; idx < this.accumulatedTime / 50; ++idx)
                {
                    this.cameraY -= dy / 10;
                }
                this.accumulatedTime %= 50;
            }
        }
        else
        {
            int targetX = this.teamA[this.activePlayer[0]].getPosX();
            int targetY = this.teamA[this.activePlayer[0]].getPosY();
            // targetY here is a cell row, multiplied by 40 below, and is kept between 20% and 80%
            // of the rows. The currentAction 2 override comes later and is not clamped.
            if (targetY > this.fieldRows * 8 / 10)
            {
                targetY = this.fieldRows * 8 / 10;
            }
            if (targetY < this.fieldRows * 2 / 10)
            {
                targetY = this.fieldRows * 2 / 10;
            }
            if (StreetSoccerII.currentAction == 2)
            {
                targetX = this.teamB[this.activePlayer[1]].getPosX();
                targetY = this.teamB[this.activePlayer[1]].getPosY();
            }
            if (this.cameraY != targetY * 40)
            {
                this.cameraY += (targetY * 40 - this.cameraY) * dt >> 10;
            }
            if (this.cameraX != targetX * 40)
            {
                this.cameraX += (targetX * 40 - this.cameraX) * dt >> 10;
            }
        }
        // The view's left edge may go at most 13 cells past the field's left side, and its right
        // edge 13 past the right. Vertically the margin is 50 cells.
        this.cameraX = Math.max((-13 + this.viewWidth / 2) * 40, this.cameraX);
        this.cameraX = Math.min((this.fieldCols + 13 - this.viewWidth / 2) * 40, this.cameraX);
        this.cameraY = Math.max((-50 + this.viewHeight / 2) * 40, this.cameraY);
        this.cameraY = Math.min((this.fieldRows + 50 - this.viewHeight / 2) * 40, this.cameraY);
        this.viewRow = this.cameraY / 40 - this.viewHeight / 2;
        this.viewCol = this.cameraX / 40 - this.viewWidth / 2;
    }
    
    /**
     * Picks the teamA outfielder the user steers. It measures |dx| + |dy| from a point 200 units
     * ahead of each player to the ball and weights that by visibility. It skips unfit or fallen
     * players and keeps the current index on ties or when nobody qualifies.
     */
    public final int findNearestPlayer()
    {
        int nearest = this.activePlayerIndex;
        int d1 = Math.abs(this.teamA[1].posX + 200 * cos(this.teamA[1].heading) / 1000 - this.ball.posX) + Math.abs(this.teamA[1].posY - 200 * sin(this.teamA[1].heading) / 1000 - this.ball.posY);
        int d2 = Math.abs(this.teamA[2].posX + 200 * cos(this.teamA[2].heading) / 1000 - this.ball.posX) + Math.abs(this.teamA[2].posY - 200 * sin(this.teamA[2].heading) / 1000 - this.ball.posY);
        int d3 = Math.abs(this.teamA[3].posX + 200 * cos(this.teamA[3].heading) / 1000 - this.ball.posX) + Math.abs(this.teamA[3].posY - 200 * sin(this.teamA[3].heading) / 1000 - this.ball.posY);
        // prefer the current player when on screen, penalise players off screen
        if (this.teamA[1].getPosX() >= this.viewCol && this.teamA[1].getPosX() <= this.viewWidth + this.viewCol && this.teamA[1].getPosY() >= this.viewRow && this.teamA[1].getPosY() <= this.viewHeight + this.viewRow)
        {
            if (this.activePlayerIndex == 1)
            {
                // An on-screen current player counts at 2/3 of its distance (900 becomes 600), and
                // any off-screen player at 3/2, so a switch needs a clear gain.
                d1 = 2 * d1 / 3;
            }
        }
        else
        {
            d1 = 3 * d1 / 2;
        }
        if (this.teamA[2].getPosX() >= this.viewCol && this.teamA[2].getPosX() <= this.viewWidth + this.viewCol && this.teamA[2].getPosY() >= this.viewRow && this.teamA[2].getPosY() <= this.viewHeight + this.viewRow)
        {
            if (this.activePlayerIndex == 2)
            {
                d2 = 2 * d2 / 3;
            }
        }
        else
        {
            d2 = 3 * d2 / 2;
        }
        if (this.teamA[3].getPosX() >= this.viewCol && this.teamA[3].getPosX() <= this.viewWidth + this.viewCol && this.teamA[3].getPosY() >= this.viewRow && this.teamA[3].getPosY() <= this.viewHeight + this.viewRow)
        {
            if (this.activePlayerIndex == 3)
            {
                d3 = 2 * d3 / 3;
            }
        }
        else
        {
            d3 = 3 * d3 / 2;
        }
        // Unfit or fallen players get the sum of the other two distances, which keeps them from
        // beating both. The stamina and fallTimer checks below also exclude them.
        if (this.teamA[1].stamina <= 0 || this.teamA[1].fallTimer > 0)
        {
            d1 = d2 + d3;
        }
        if (this.teamA[2].stamina <= 0 || this.teamA[2].fallTimer > 0)
        {
            d2 = d1 + d3;
        }
        if (this.teamA[3].stamina <= 0 || this.teamA[3].fallTimer > 0)
        {
            d3 = d2 + d1;
        }
        // All comparisons are strict, so two players tied for best leave the current index
        // unchanged.
        if (d1 < d2 && d1 < d3 && this.teamA[1].stamina > 0 && this.teamA[1].fallTimer <= 0)
        {
            nearest = 1;
        }
        else if (d2 < d1 && d2 < d3 && this.teamA[2].stamina > 0 && this.teamA[2].fallTimer <= 0)
        {
            nearest = 2;
        }
        else if (d3 < d1 && d3 < d2 && this.teamA[3].stamina > 0 && this.teamA[3].fallTimer <= 0)
        {
            nearest = 3;
        }
        // On a switch, fireTimer and switchCooldown are cleared, and the new player turns towards
        // the ball with chooseHeading.
        if (nearest != this.activePlayerIndex)
        {
            this.fireTimer = 0;
            this.switchCooldown = 0;
            this.teamA[nearest].heading = this.teamA[nearest].targetHeading = this.teamA[nearest].chooseHeading(this.ball.posX, this.ball.posY, this.teamA[nearest].posX, this.teamA[nearest].posY, this.teamA[nearest].targetHeading);
        }
        return nearest;
    }
    
    /**
     * Places a bonus after a random delay and ages all slots. The first spawn comes 4000 ms after
     * resetPlay and later ones every 4000 to 7999 ms. Each spawn tries only the first free slot,
     * and a roll for a type without unlockFlags set uses up that spawn with nothing placed.
     */
    public final void spawnBonus(final int dt)
    {
        this.bonusSpawnTimer += dt;
        if (this.bonusSpawnTimer > this.bonusSpawnDelay)
        {
            this.bonusSpawnDelay = StreetSoccerII.nextRandomBits() % 4000 + 4000;
            this.bonusSpawnTimer = 0;
            for (int idx = 0; idx < 4; ++idx)
            {
                if (this.bonusType[idx] == -1)
                {
                    // Bonuses lie at least 1000 from every edge. fieldWidth and fieldHeight must
                    // exceed 2000, because at exactly 2000 the modulus is zero and throws
                    // ArithmeticException.
                    this.bonusX[idx] = 1000 + StreetSoccerII.nextRandomBits() % (this.fieldWidth - 2000);
                    this.bonusY[idx] = 1000 + StreetSoccerII.nextRandomBits() % (this.fieldHeight - 2000);
                    this.bonusTimer[idx] = StreetSoccerII.nextRandomBits() % 15000 + 15000;
                    // Rolls 0 to 39 give type 1, 40 to 75 give type 2, and 76 to 99 give type 0.
                    final int roll = StreetSoccerII.nextRandomBits() % 100;
                    int type;
                    if (roll < 40)
                    {
                        type = 1;
                    }
                    else if (roll >= 40 && roll <= 75)
                    {
                        type = 2;
                    }
                    else
                    {
                        type = 0;
                    }
                    if (StreetSoccerII.unlockFlags[type] == 1)
                    {
                        this.bonusType[idx] = type;
                    }
                    break;
                }
            }
        }
        for (int idx = 0; idx < 4; ++idx)
        {
            this.bonusTimer[idx] -= dt;
            // Expired slots are freed. Free slots keep counting down but stay free.
            if (this.bonusTimer[idx] <= 0)
            {
                this.bonusTimer[idx] = 0;
                this.bonusType[idx] = -1;
            }
        }
    }
    
    /**
     * One bubble-sort pass per tick over the eight entries swaps neighbours whose posY is out of
     * order. playerOrder therefore reaches ascending posY over several ticks rather than at once;
     * dt is not used.
     */
    public final void sortPlayersByY(final int dt)
    {
        for (int idx = 0; idx < 7; ++idx)
        {
            final int a = this.playerOrder[idx];
            final int b = this.playerOrder[idx + 1];
            if ((a < 4 && b < 4 && this.teamA[a].posY > this.teamA[b].posY) || (a < 4 && b >= 4 && this.teamA[a].posY > this.teamB[b - 4].posY) || (a >= 4 && b < 4 && this.teamB[a - 4].posY > this.teamA[b].posY) || (a >= 4 && b >= 4 && this.teamB[a - 4].posY > this.teamB[b - 4].posY))
            {
                final int tmp = this.playerOrder[idx];
                this.playerOrder[idx] = this.playerOrder[idx + 1];
                this.playerOrder[idx + 1] = tmp;
            }
        }
    }
    
    /**
     * Computer side of the duel. It first ends its own charge and hold, then reacts to the home
     * state with random checks. Their chance scales with dt * skill[1] / 90, which is 50 for dt 50
     * and skill 90.
     */
    public final void updateTeamAI(final int dt)
    {
        // The computer charge ends once elapsed time plus distance reaches the random target
        // stored in aiChargeLimit.
        if (this.teamState[1] == 1 && this.stateTimer[1] + this.tackleDistance[1] >= this.aiChargeLimit)
        {
            this.teamState[1] = 3;
            this.stateLatch[1] = false;
        }
        // The computer's hold ends after passDuration. passDone then lets updateStates run the 100
        // ms tail back to idle.
        if (this.teamState[1] == 2 && !this.passDone[1])
        {
            this.passElapsed += dt;
            if (this.passElapsed > this.passDuration)
            {
                this.passTimer[1] = 0;
                this.passDone[1] = true;
            }
        }
        if (this.teamState[0] == 1)
        {
            // While home charges, the computer holds with chance (150 - dt*skill/90)/500 per tick,
            // for three quarters of the charge time left (stateTimer 300 gives 900). Otherwise it
            // may start its own charge.
            if (StreetSoccerII.nextRandomBits() % 500 < 150 - dt * this.skill[1] / 90)
            {
                this.startPass(3 * (1500 - this.stateTimer[0]) / 4);
            }
            else if (StreetSoccerII.nextRandomBits() % 500 < dt * this.skill[1] / 90)
            {
                this.startTackle(StreetSoccerII.nextRandomBits() % 300);
            }
        }
        else if (this.teamState[0] == 3 && this.animFrame[0] < 100)
        {
            // Before the home hit lands, the hold chance also grows with home charge time, up to
            // 50 extra out of 250 at a full 1500. The hold length covers the time left plus 5 per
            // missing skill point.
            if (StreetSoccerII.nextRandomBits() % 250 < dt * this.skill[1] / 90 + this.stateTimer[0] * 50 / 1500)
            {
                this.startPass(100 - this.animFrame[0] + 5 * (100 - this.skill[1]));
            }
        }
        else if (this.teamState[0] == 4 && this.animFrame[0] < 400)
        {
            if (StreetSoccerII.nextRandomBits() % 200 < dt * this.skill[1] / 90)
            {
                this.startPass(400 - this.animFrame[0] + 5 * (100 - this.skill[1]));
            }
        }
        else if (this.teamState[0] == 5 && this.tackleTimer[0] < 1100)
        {
            // During the home state-5 wait (tackleTimer below 1100), the computer may start a
            // charge whose limit scales with skill, or strike through cancelAction.
            if (StreetSoccerII.nextRandomBits() % 250 < dt * this.skill[1] / 90)
            {
                this.startTackle(StreetSoccerII.nextRandomBits() % 1500 * this.skill[1] / 90);
            }
            if (StreetSoccerII.nextRandomBits() % 450 < dt * this.skill[1] / 90)
            {
                this.cancelAction();
            }
        }
        else if ((this.teamState[0] == 3 && this.animFrame[0] > 100) || (this.teamState[0] == 4 && this.animFrame[0] > 400))
        {
            if (StreetSoccerII.nextRandomBits() % 250 < dt * this.skill[1] / 90)
            {
                this.startTackle(StreetSoccerII.nextRandomBits() % 750 * this.skill[1] / 90);
            }
            else if (StreetSoccerII.nextRandomBits() % 350 < dt * this.skill[1] / 90)
            {
                this.cancelAction();
            }
        }
        // Second, independent check. Against a home hold with passTimer below 375 it may charge
        // with a limit of passTimer plus 5 per skill point. In any home state other than 2 and 4
        // it may charge or strike.
        if (this.teamState[0] == 2 && this.passTimer[0] < 375)
        {
            if (StreetSoccerII.nextRandomBits() % 400 < dt * this.skill[1] / 90)
            {
                this.startTackle(this.passTimer[0] + this.skill[1] * 5);
            }
        }
        else if (this.teamState[0] != 2 && this.teamState[0] != 4)
        {
            if (StreetSoccerII.nextRandomBits() % 500 < dt * this.skill[1] / 90)
            {
                this.startTackle(StreetSoccerII.nextRandomBits() % 1500 * this.skill[1] / 90);
            }
            else if (StreetSoccerII.nextRandomBits() % 1000 < dt * this.skill[1] / 90)
            {
                this.cancelAction();
            }
        }
    }
    
    /**
     * Starts or restarts the computer's state-2 hold from idle or an existing hold. It is ignored
     * while the computer is stunned or in any other state.
     */
    public final void startPass(final int duration)
    {
        if (this.stunTimer[1] > 0)
        {
            return;
        }
        if (this.teamState[1] == 0 || this.teamState[1] == 2)
        {
            this.passDuration = duration;
            this.passElapsed = 0;
            this.passDone[1] = false;
            this.passTimer[1] = 1500;
            this.teamState[1] = 2;
        }
    }
    /**
     * For the computer, idle starts a state-4 strike and a hold returns to idle. Other states are
     * left alone.
     */
    public final void cancelAction()
    {
        if (this.stunTimer[1] > 0)
        {
            return;
        }
        if (this.teamState[1] == 0)
        {
            this.stateLatch[1] = false;
            this.kickTimer[1] = 0;
            this.teamState[1] = 4;
            return;
        }
        if (this.teamState[1] == 2)
        {
            this.passTimer[1] = 0;
            this.teamState[1] = 0;
        }
    }
    /**
     * For the computer, idle starts a state-1 charge that ends at chargeLimit and restarts its
     * wave entries. A hold returns to idle instead.
     */
    public final void startTackle(final int chargeLimit)
    {
        if (this.stunTimer[1] > 0)
        {
            return;
        }
        if (this.teamState[1] == 0)
        {
            this.tackleDistance[1] = 0;
            this.teamState[1] = 1;
            this.animFrame[1] = 0;
            this.stateTimer[1] = 0;
            this.aiChargeLimit = chargeLimit;
            for (int idx = 0; idx < 8; ++idx)
            {
                this.randomizeWave(1, idx);
            }
        }
        else if (this.teamState[1] == 2)
        {
            this.passTimer[1] = 0;
            this.teamState[1] = 0;
        }
    }
    
    /**
     * Prepares a duel between activePlayer[0] and activePlayer[1]. speedLevel becomes skill,
     * stamina is copied, all timers are cleared and kickPower goes back to 10.
     */
    public final void resetTeamState()
    {
        this.skill[0] = this.teamA[this.activePlayer[0]].speedLevel;
        this.skill[1] = this.teamB[this.activePlayer[1]].speedLevel;
        this.stamina[0] = this.teamA[this.activePlayer[0]].stamina;
        this.stamina[1] = this.teamB[this.activePlayer[1]].stamina;
        this.teamState[0] = 0;
        this.teamState[1] = 0;
        this.cooldown[0] = 0;
        this.cooldown[1] = 0;
        this.duelTime = 0;
        this.stateTimer[0] = 0;
        this.stateTimer[1] = 0;
        this.goalFlash = 0;
        this.stunTimer[0] = 0;
        this.stunTimer[1] = 0;
        this.tackleTimer[0] = 0;
        this.tackleTimer[1] = 0;
        this.animFrame[0] = 0;
        this.animFrame[1] = 0;
        this.kickPower[0] = 10;
        this.kickPower[1] = 10;
        this.passDone[0] = false;
        this.passDone[1] = false;
        StreetSoccerII.duelDecided = false;
    }
    
    /**
     * Clamps duel stamina at 0, marking that side with animState 5, and copies it back to the
     * players. Once knockoutTime exceeds 2000, the knocked-out duellist is sent 500 below the
     * field. The next match action becomes 2 if home lost and 3 if the computer lost.
     */
    public final void applyDuelResult()
    {
        this.cooldown[0] = 0;
        this.cooldown[1] = 0;
        if (this.stamina[1] <= 0)
        {
            this.stamina[1] = 0;
            this.animState[1] = 5;
        }
        if (this.stamina[0] <= 0)
        {
            this.stamina[0] = 0;
            this.animState[0] = 5;
        }
        this.teamA[this.activePlayer[0]].stamina = this.stamina[0];
        this.teamB[this.activePlayer[1]].stamina = this.stamina[1];
        // Knockout handling only runs once knockoutTime passes 2000. The losing player is
        // moved off the bottom edge.
        if (StreetSoccerII.knockoutTime > 2000)
        {
            // Home is checked first and returns, so if both are out the home loss is reported.
            if (this.teamA[this.activePlayer[0]].stamina < 1)
            {
                StreetSoccerII.penaltyWon = false;
                this.teamA[this.activePlayer[0]].posY = this.fieldHeight + 500;
                // The parked X spreads by index: home index 2 goes to 1000, and teamB index 2 to
                // fieldWidth - 1000.
                this.teamA[this.activePlayer[0]].posX = this.activePlayer[0] * 500;
                this.teamA[this.activePlayer[0]].reset();
                StreetSoccerII.nextMatchAction = 2;
                return;
            }
            if (this.teamB[this.activePlayer[1]].stamina < 1)
            {
                StreetSoccerII.penaltyWon = true;
                this.teamB[this.activePlayer[1]].posY = this.fieldHeight + 500;
                this.teamB[this.activePlayer[1]].posX = this.fieldWidth - this.activePlayer[1] * 500;
                this.teamB[this.activePlayer[1]].reset();
                StreetSoccerII.nextMatchAction = 3;
            }
        }
    }
    
    /**
     * Advances both duel sides by dt, then runs updateTeamAI and adds dt to duelTime. Each side is
     * one state machine in teamState, and its opponent is index ^ 1.
     */
    public final void updateStates(final int dt)
    {
        if (this.stunTimer[0] > 0)
        {
            this.stunTimer[0] = Math.max(0, this.stunTimer[0] - dt);
        }
        if (this.stunTimer[1] > 0)
        {
            this.stunTimer[1] = Math.max(0, this.stunTimer[1] - dt);
        }
        for (int idx = 0; idx < 2; ++idx)
        {
            if (this.cooldown[idx] > 0)
            {
                this.cooldown[idx] -= dt;
                if (this.cooldown[idx] < 0)
                {
                    this.cooldown[idx] = 0;
                }
            }
            if (this.teamState[idx] == 0)
            {
                this.animState[idx] = 1;
            }
            else if (this.teamState[idx] == 2)
            {
                this.animState[idx] = 0;
                if (!this.passDone[idx])
                {
                    if (this.passTimer[idx] > 0)
                    {
                        // The hold drains at 2*dt - dt*skill/90, which is 75 per 50 ms at skill 45
                        // and 50 at skill 90. When it runs out the side returns to idle.
                        this.passTimer[idx] -= 2 * dt - dt * this.skill[idx] / 90;
                        if (this.passTimer[idx] <= 0)
                        {
                            this.passTimer[idx] = 0;
                            this.teamState[idx] = 0;
                        }
                    }
                }
                else
                {
                    // After a release the hold lingers 100 ms as animState 1 before going idle.
                    this.passTimer[idx] += dt;
                    this.animState[idx] = 1;
                    if (this.passTimer[idx] >= 100)
                    {
                        this.passTimer[idx] = 0;
                        this.teamState[idx] = 0;
                    }
                }
            }
            else if (this.teamState[idx] == 4)
            {
                // kickTimer grows at skill/90 of real time, so skill 90 resolves the strike after
                // 400 ms and skill 45 after 800 ms.
                this.kickTimer[idx] += dt * this.skill[idx] / 90;
                this.animState[idx] = 3;
                if (this.kickTimer[idx] >= 400)
                {
                    if (!this.stateLatch[idx])
                    {
                        this.stateLatch[idx] = true;
                        // The strike lands only if the opponent is neither holding nor striking.
                        // Otherwise this side drops into state 5 and waits.
                        if (this.teamState[idx ^ 1] != 2 && this.teamState[idx ^ 1] != 4)
                        {
                            this.animDepth[idx] = 8;
                            for (int wave = 0; wave < 8; ++wave)
                            {
                                this.randomizeWave(idx, wave);
                            }
                            this.heavyHit[idx] = true;
                            this.shotFlag[idx] = true;
                            // Damage is kickPower * skill * 240 / 900, so a first strike at skill
                            // 90 costs 10 * 90 * 240 / 900 = 240.
                            this.stamina[idx ^ 1] -= this.kickPower[idx] * this.skill[idx] * 240 / 900;
                            // Half the player frame width shifted left by 4, that is
                            // playerFrameWidth * 8, is used as the opponent's recovery time.
                            this.cooldown[idx ^ 1] = (StreetSoccerII.playerFrameWidth >> 1) << 4;
                            // A landed strike cuts an opponent charge short, clearing its timer
                            // and returning it to idle. The opponent is stunned for 300 ms either
                            // way.
                            if (this.teamState[idx ^ 1] == 1)
                            {
                                this.stateTimer[idx ^ 1] = 0;
                            }
                            this.stunTimer[idx ^ 1] = 300;
                            if (this.teamState[idx ^ 1] == 1)
                            {
                                this.teamState[idx ^ 1] = 0;
                            }
                            if (idx == 0)
                            {
                                // Home scores 100 for each landed strike.
                                this.scoreDelta = 100;
                                this.totalScore += this.scoreDelta;
                                this.goalFlash = 1000;
                            }
                        }
                        else
                        {
                            this.teamState[idx] = 5;
                            this.tackleTimer[idx] = 0;
                            this.kickTimer[idx] = 0;
                        }
                        this.kickPower[idx] = Math.max(2, this.kickPower[idx] - 3);
                    }
                }
                // The strike animation ends at kickTimer 800 and returns to idle. A side moved
                // into state 5 above runs that state's branch instead.
                if (this.stateLatch[idx] && this.kickTimer[idx] >= 800)
                {
                    this.kickTimer[idx] = 0;
                    this.teamState[idx] = 0;
                }
            }
            else if (this.teamState[idx] == 5)
            {
                // At skill 90 the wait lasts 1500 ms; lower skill makes it longer.
                this.tackleTimer[idx] += this.skill[idx] * dt / 90;
                this.animState[idx] = 3;
                if (this.tackleTimer[idx] >= 1500)
                {
                    this.teamState[idx] = 0;
                }
            }
            else if (this.teamState[idx] == 1)
            {
                // tackleDistance grows by dt plus a skill share of half of dt. That is 75 per 50
                // ms at skill 90, so it passes 200 after three such ticks.
                this.tackleDistance[idx] += dt + this.skill[idx] * (dt / 2) / 90;
                this.animState[idx] = 2;
                if (this.tackleDistance[idx] > 200)
                {
                    this.animDepth[idx] = 8;
                }
                this.stateTimer[idx] += dt;
                // A charge held past 1500 ms is released into state 3 without a button release.
                if (this.stateTimer[idx] > 1500)
                {
                    this.stateTimer[idx] = 1500;
                    for (int wave = 0; wave < 8; ++wave)
                    {
                        this.randomizeWave(idx, wave);
                    }
                    this.teamState[idx] = 3;
                    this.stateLatch[idx] = false;
                    this.animFrame[idx] = 0;
                }
            }
            else if (this.teamState[idx] == 3)
            {
                // animFrame counts ms since release. The hit resolves once at 100, and the side
                // returns to idle at 400.
                this.animFrame[idx] += dt;
                if (this.animFrame[idx] < 100)
                {
                    if (this.tackleDistance[idx] < 200)
                    {
                        this.animState[idx] = 2;
                    }
                    else
                    {
                        this.animState[idx] = 2;
                    }
                }
                else if (this.animFrame[idx] >= 100)
                {
                    if (!this.stateLatch[idx])
                    {
                        this.stateLatch[idx] = true;
                        // A hit against a striking opponent is deflected and does no damage.
                        if (this.teamState[idx ^ 1] == 4)
                        {
                            this.wasDeflected[idx] = true;
                        }
                        else
                        {
                            this.wasDeflected[idx] = false;
                            int power = 256;
                            if (this.teamState[idx ^ 1] == 2)
                            {
                                this.shotFlag[idx] = false;
                                // Against a hold, power depends on the hold's remaining time: a
                                // fresh 1500 gives 0 and 750 gives 128 of 256.
                                power = (1500 - this.passTimer[idx ^ 1] << 8) / 1500;
                                if (power < 0)
                                {
                                    power = 0;
                                }
                            }
                            else
                            {
                                this.shotFlag[idx] = true;
                                if (idx == 0)
                                {
                                    // Home scores 50 for a full charge (tackleDistance 200 or
                                    // more) and 10 for a short one.
                                    if (this.tackleDistance[idx] >= 200)
                                    {
                                        this.scoreDelta = 50;
                                    }
                                    else
                                    {
                                        this.scoreDelta = 10;
                                    }
                                    this.totalScore += this.scoreDelta;
                                    this.goalFlash = 1000;
                                }
                                if (this.tackleDistance[idx] >= 400)
                                {
                                    this.stunTimer[idx ^ 1] = 300;
                                }
                            }
                            this.heavyHit[idx] = false;
                            // A short charge halves the power, and a full one held over 375 ms
                            // marks a heavy hit.
                            if (this.tackleDistance[idx] < 200)
                            {
                                power >>= 1;
                            }
                            else if (this.stateTimer[idx] > 375)
                            {
                                this.heavyHit[idx] = true;
                            }
                            // Reach grows from 40 to 180 with charge time. It is multiplied by 1.5
                            // past 750 ms and by 2 past 1125 ms, so a full 1500 ms gives 360.
                            int reach = 40 + this.stateTimer[idx] * 140 / 1500;
                            if (this.stateTimer[idx] > 1125)
                            {
                                reach *= 2;
                            }
                            else if (this.stateTimer[idx] > 750)
                            {
                                reach = 3 * reach / 2;
                            }
                            // Damage adds a skill share to reach and scales it by power/256. Reach
                            // 360 at skill 90 gives 360 + 129 = 489 at full power.
                            this.stamina[idx ^ 1] -= (reach + reach * this.skill[idx] * 40 / 10000) * power >> 8;
                            if (this.teamState[idx ^ 1] == 1)
                            {
                                // A landed hit halves the opponent's charge time if it is
                                // charging.
                                this.stateTimer[idx ^ 1] >>>= 1;
                            }
                            this.cooldown[idx ^ 1] = (StreetSoccerII.playerFrameWidth >> 1) << 4;
                            // animDepth follows power on a 0 to 8 scale, so a full 256 gives 8.
                            this.animDepth[idx] = 8 * power >> 8;
                            if (this.animDepth[idx] > 8)
                            {
                                this.animDepth[idx] = 8;
                            }
                            if (this.animDepth[idx] < 0)
                            {
                                this.animDepth[idx] = 0;
                            }
                            for (int wave = 0; wave < 8; ++wave)
                            {
                                this.randomizeWave(idx, wave);
                            }
                        }
                        // Each resolved hit, including a deflected one, restores 2 kickPower up to
                        // 10.
                        this.kickPower[idx] = Math.min(10, this.kickPower[idx] + 2);
                    }
                    this.animState[idx] = 4;
                    // The damage above reads stateTimer before it is cleared here.
                    this.stateTimer[idx] = 0;
                }
                if (this.stateLatch[idx] && this.animFrame[idx] >= 400)
                {
                    this.teamState[idx] = 0;
                    this.stateTimer[idx] = 0;
                }
            }
        }
        this.updateTeamAI(dt);
        this.duelTime += dt;
    }
    
    /**
     * Restarts one wave and particle entry: phase and amplitude go to 0, and velocities take 16
     * random bits centred on 0 and divided by 16, about -2048 to 2048. Life comes from
     * nextRandomBits() % 1000.
     */
    public final void randomizeWave(final int team, final int index)
    {
        this.wavePhase[team][index] = 0;
        this.waveAmplitude[team][index] = 0;
        this.particleVx[team][index] = (StreetSoccerII.nextRandomBits() & 0xFFFF) - 32767;
        this.particleVx[team][index] >>= 4;
        this.particleVy[team][index] = ((StreetSoccerII.nextRandomBits() & 0xFFFF) - 32767 >> 4);
        this.particleLife[team][index] = StreetSoccerII.nextRandomBits() % 1000;
    }

    // angles are in tenths of a degree, table values scaled by 1000
    public static final int sin(final int angle)
    {
        // Maps a full turn of 3600 onto the 256 table entries and wraps with & 0xFF, so 900 gives
        // entry 64. Negative angles wrap too: -900 gives entry 192, the same as 2700.
        return StreetSoccerII.sinTable[(angle << 8) / 3600 & 0xFF];
    }
    public static final int cos(final int angle)
    {
        // Reads a quarter turn ahead, so cos(0) uses the same entry as sin(900).
        return sin(angle + 900);
    }
    /**
     * Input entry point. kind 1 is match play, where dir 0 to 7 are headings in eighths of a turn
     * (dir * 450) and dir 8 is fire. kind 2 is duel input and only acts while currentAction is 1.
     */
    public final void handleButtonPress(final int dir, final int kind)
    {
        if (kind == 1)
        {
            if (dir < 8 && dir > -1)
            {
                // With the ball in play, faster than 500 and last held by teamA, directions 0 and
                // 4 bend its flight instead of counting as a held direction.
                if (this.ball.inPlay && this.ball.speed > 500 && dir == 0 && this.controlledPlayer < 4)
                {
                    this.ball.turningLeft = true;
                    this.ball.turningRight = false;
                }
                else if (this.ball.inPlay && this.ball.speed > 500 && dir == 4 && this.controlledPlayer < 4)
                {
                    this.ball.turningRight = true;
                    this.ball.turningLeft = false;
                }
                else
                {
                    this.actionTimer = 1;
                }
                this.teamA[this.activePlayerIndex].setTargetHeading(dir * 3600 / 8);
            }
            if (dir == 8)
            {
                // While the user's side holds the ball, fire starts the charge that updateMatch
                // turns into a pass or shot on release.
                if (!this.ball.inPlay && this.controlledPlayer < 4)
                {
                    this.kickCharging = true;
                    return;
                }
                if (this.fireTimer <= 0)
                {
                    // Otherwise it finds the smallest X and Y offsets from a point 200 ahead of
                    // the user's player to any standing teamB outfielder. The X and Y minima may
                    // come from different opponents.
                    int minX = this.fieldWidth;
                    int minY = this.fieldHeight;
                    for (int idx = 1; idx < 4; ++idx)
                    {
                        final int distX = Math.abs(-this.teamB[idx].posX + 200 * cos(this.teamA[this.activePlayerIndex].heading) / 1000 + this.teamA[this.activePlayerIndex].posX);
                        if (distX < minX && this.teamB[idx].fallTimer <= 0)
                        {
                            minX = distX;
                        }
                        final int distY = Math.abs(-this.teamB[idx].posY - 200 * sin(this.teamA[this.activePlayerIndex].heading) / 1000 + this.teamA[this.activePlayerIndex].posY);
                        if (distY < minY && this.teamB[idx].fallTimer <= 0)
                        {
                            minY = distY;
                        }
                    }
                    final int distX = Math.abs(-this.ball.posX + this.teamA[this.activePlayerIndex].posX + 200 * cos(this.teamA[this.activePlayerIndex].heading) / 1000);
                    final int distY = Math.abs(-this.ball.posY + this.teamA[this.activePlayerIndex].posY - 200 * sin(this.teamA[this.activePlayerIndex].heading) / 1000);
                    // If the ball is closer than any opponent and within 1200 by 600 of an idle
                    // player, the press is stored in fireTimer for a shot on reaching the ball.
                    // Otherwise a close opponent triggers a slide, or else the nearest player is
                    // selected and the press repeated for them.
                    if (this.ball.inPlay && distX < 1200 && distY < 600 && this.teamA[this.activePlayerIndex].isIdle() && distX + distY < minX + minY)
                    {
                        this.fireTimer = 2000;
                        return;
                    }
                    if (minX < 1200 && minY < 600)
                    {
                        this.teamA[this.activePlayerIndex].kick();
                        return;
                    }
                    if (this.findNearestPlayer() != this.activePlayerIndex)
                    {
                        this.activePlayerIndex = this.findNearestPlayer();
                        this.handleButtonPress(8, 1);
                        return;
                    }
                }
            }
        }
        else if (kind == 2 && StreetSoccerII.currentAction == 1)
        {
            if (this.stunTimer[0] > 0)
            {
                return;
            }
            // Duel input is accepted only while knockoutTime is 0 and no strike or tackle is
            // running.
            if (this.teamState[0] != 5 && this.teamState[0] != 4 && StreetSoccerII.knockoutTime == 0)
            {
                // In a duel, dir 4 starts a hold from any state except strike and wait. dir 8
                // starts a charge from idle, and dir 0 starts a strike from idle.
                if (dir == 4)
                {
                    this.passTimer[0] = 1500;
                    this.passDone[0] = false;
                    this.stateTimer[0] = 0;
                    this.teamState[0] = 2;
                    return;
                }
                if (dir == 8)
                {
                    if (this.teamState[0] == 0)
                    {
                        this.tackleDistance[0] = 0;
                        this.teamState[0] = 1;
                        this.animFrame[0] = 0;
                        this.stateTimer[0] = 0;
                        return;
                    }
                }
                else if (dir == 0 && this.teamState[0] == 0)
                {
                    this.kickTimer[0] = 0;
                    this.stateLatch[0] = false;
                    this.teamState[0] = 4;
                }
            }
        }
    }
    /**
     * Releasing fire ends the charge, which updateMatch fires on its next tick, and releasing dir
     * 0 or 4 stops the bend. In a duel, releasing dir 4 ends the hold and releasing dir 8 lets the
     * charge go as a state-3 hit. Every release clears actionTimer.
     */
    public final void handleButtonRelease(final int dir, final int kind)
    {
        if (kind == 1)
        {
            if (dir == 8)
            {
                if (this.kickCharging)
                {
                    this.kickCharging = false;
                }
            }
            else if (dir == 0 && this.ball.turningLeft)
            {
                this.ball.turningLeft = false;
            }
            else if (dir == 4 && this.ball.turningRight)
            {
                this.ball.turningRight = false;
            }
        }
        else if (kind == 2 && StreetSoccerII.currentAction == 1 && this.teamState[0] != 4 && this.teamState[0] != 5 && StreetSoccerII.knockoutTime == 0)
        {
            if (dir == 4 && this.teamState[0] == 2)
            {
                this.passTimer[0] = 0;
                this.passDone[0] = true;
            }
            if (dir == 8 && this.teamState[0] == 1)
            {
                this.stateLatch[0] = false;
                this.animFrame[0] = 0;
                this.teamState[0] = 3;
                if (this.tackleDistance[0] > 200)
                {
                    for (int wave = 0; wave < 8; ++wave)
                    {
                        this.randomizeWave(0, wave);
                    }
                }
            }
        }
        this.actionTimer = 0;
    }
    
    /**
     * Approximates the heading from one point to another using |dx| / (|dx| + |dy|) instead of an
     * arctangent. Y grows downward, so 900 points to smaller Y. For example, dx 0, dy -1000 gives
     * 900; dx -1000, dy 0 gives 1799; dx 1000, dy -1000 gives 451; and dx 0, dy 1000 gives 2700.
     */
    public final int angleTo(final int fromX, final int fromY, final int toX, final int toY)
    {
        final int dx = toX - fromX;
        final int dy = toY - fromY;
        // The +1 keeps the divisor above zero when both points are the same, which then gives 900.
        int angle = 900 - dx * 900 / (Math.abs(dy) + Math.abs(dx) + 1);
        if (angle < 0)
        {
            angle += 3600;
        }
        final int wrapped = angle % 3600;
        // Targets at larger Y (positive dy) are mirrored into the lower half-turn, 1800 to 3600.
        if (dy > 0)
        {
            return 3600 - wrapped;
        }
        return wrapped;
    }
    
    /**
     * Adds one to the static tally of the home side when home is true, otherwise of the away side.
     */
    public static final void addGoal(final boolean home)
    {
        if (home)
        {
            MatchEngine.goalCount[0]++;
        }
        else
        {
            MatchEngine.goalCount[1]++;
        }
    }
    /**
     * Moves the referee while active, and otherwise counts down to its next appearance.
     */
    public final void updateReferee(final int dt)
    {
        if (this.refereeActive)
        {
            this.refereeTimer += dt;
            int targetX = this.ball.posX;
            if (this.refereeDir == 1)
            {
                // It walks 1 unit per ms along Y and steers towards the ball's X at up to dt/2 per
                // tick, outside a 50-unit dead band. Near the far end it heads for the centre line
                // instead.
                this.refereeY += dt;
                if (this.refereeY > this.fieldHeight - 1200)
                {
                    targetX = this.fieldWidth >> 1;
                }
                // 500 past the far edge it leaves, and the next entry waits at least 40000 ms.
                if (this.refereeY > this.fieldHeight + 500)
                {
                    this.refereeActive = false;
                    this.refereeCooldown = 40000;
                }
            }
            else
            {
                this.refereeY -= dt;
                if (this.refereeY < 1200)
                {
                    targetX = this.fieldWidth >> 1;
                }
                if (this.refereeY < -500)
                {
                    this.refereeActive = false;
                    this.refereeCooldown = 40000;
                }
            }
            if (this.refereeX < targetX - 50)
            {
                this.refereeX += Math.min(dt >> 1, targetX - this.refereeX);
            }
            else if (this.refereeX > targetX + 50)
            {
                this.refereeX -= Math.min(dt >> 1, this.refereeX - targetX);
            }
            for (int idx = 1; idx < 4; ++idx)
            {
                // A teamA outfielder falls when within 600 in X and up to 300 just ahead of the
                // referee in its walking direction. teamB outfielders fall anywhere within 300 in
                // Y either way. The fall heading is 1800 + 450 * refereeDir left of the referee
                // and 1800 + 1350 * refereeDir otherwise.
                if ((Math.abs(this.teamA[idx].posX - this.refereeX) < 600 && (this.refereeY - this.teamA[idx].posY < 300 && this.refereeY - this.teamA[idx].posY > 0 && this.refereeDir == -1 || this.refereeY - this.teamA[idx].posY > -300 && this.refereeY - this.teamA[idx].posY < 0 && this.refereeDir == 1) && this.teamA[idx].fallTimer < 1))
                {
                    if (this.teamA[idx].posX < this.refereeX)
                    {
                        this.teamA[idx].heading = 1800 + 450 * this.refereeDir;
                    }
                    else
                    {
                        this.teamA[idx].heading = 1800 + 1350 * this.refereeDir;
                    }
                    this.teamA[idx].startFall();
                    this.teamA[idx].fallTimer += 1500;
                    // A felled holder loses the ball, which is kicked from the referee's spot in
                    // its walking direction: 2400 to 2999 walking down, 601 to 1200 walking up.
                    if (!this.ball.inPlay && this.controlledPlayer == idx)
                    {
                        this.ball.kick(1800 + 600 * this.refereeDir + this.refereeDir * (StreetSoccerII.nextRandomBits() % 600), 1000);
                        this.ball.posX = this.refereeX;
                        this.ball.posY = this.refereeY;
                    }
                }
                if (Math.abs(this.teamB[idx].posX - this.refereeX) < 600 && Math.abs(this.teamB[idx].posY - this.refereeY) < 300 && this.teamB[idx].fallTimer < 1)
                {
                    if (this.teamB[idx].posX < this.refereeX)
                    {
                        this.teamB[idx].heading = 1800 + 450 * this.refereeDir;
                    }
                    else
                    {
                        this.teamB[idx].heading = 1800 + 1350 * this.refereeDir;
                    }
                    this.teamB[idx].startFall();
                    this.teamB[idx].fallTimer += 1500;
                    if (!this.ball.inPlay && this.controlledPlayer == idx + 4)
                    {
                        this.ball.kick(1800 + 600 * this.refereeDir + this.refereeDir * (StreetSoccerII.nextRandomBits() % 600), 1000);
                        this.ball.posX = this.refereeX;
                        this.ball.posY = this.refereeY;
                    }
                }
            }
            // The ball bounces off the referee the same way once its resetTimer has run out.
            if (Math.abs(this.ball.posX - this.refereeX) < 300 && Math.abs(this.ball.posY - this.refereeY) < 150 && this.ball.resetTimer < 1)
            {
                this.ball.kick(1800 + 600 * this.refereeDir + this.refereeDir * (StreetSoccerII.nextRandomBits() % 600), 1000);
                this.ball.posX = this.refereeX;
                this.ball.posY = this.refereeY;
            }
        }
        else
        {
            // Appears with chance dt/5000 per tick once the cooldown is spent and selectedKit is 4
            // or more. It starts at the centre and alternates direction each time: after direction
            // -1 it enters from above walking down, otherwise from below walking up.
            if (this.refereeCooldown < 1 && StreetSoccerII.nextRandomBits() % 5000 < dt && StreetSoccerII.selectedKit >= 4)
            {
                this.refereeActive = true;
                this.refereeX = this.fieldWidth >> 1;
                this.refereeTimer = 0;
                if (this.refereeDir == -1)
                {
                    this.refereeDir = 1;
                    this.refereeY = -500;
                    return;
                }
                this.refereeDir = -1;
                this.refereeY = this.fieldHeight + 500;
                return;
            }
            else
            {
                // While waiting it stays parked at the spot it will enter from next.
                this.refereeCooldown -= dt;
                this.refereeX = this.fieldWidth >> 1;
                if (this.refereeDir == 1)
                {
                    this.refereeY = this.fieldHeight + 500;
                    return;
                }
                this.refereeY = -500;
            }
        }
    }
    
    /**
     * Gives the ball to players within 300 in X and 150 in Y once its resetTimer has run out. It
     * checks each index for teamA then teamB, so a later match in the same tick overwrites
     * controlledPlayer. An idle teamA player can take a loose ball, its own ball, or a ball held
     * by teamB.
     */
    public final void checkBallPossession(final int dt)
    {
        for (int idx = 0; idx < 4; ++idx)
        {
            if (Math.abs(this.teamA[idx].posX - this.ball.posX) < 300 && Math.abs(this.teamA[idx].posY - this.ball.posY) < 150 && this.ball.resetTimer < 1 && this.teamA[idx].isIdle() && (this.ball.inPlay || this.controlledPlayer == idx || this.controlledPlayer > 3))
            {
                // A teamA keeper not in a save state clears at once to the first fit teammate in
                // the order 2, 3, 1, with power skill * 2000 / 90 (2000 at skill 90). With none
                // fit it kicks upfield at 450 to 1349.
                if (idx == 0 && this.teamA[0].state < 5)
                {
                    // keeper clears the ball to the first fit teammate
                    this.passHomingTimer = 3000;
                    if (this.teamA[2].stamina > 0 && this.teamA[2].fallTimer <= 0)
                    {
                        this.passTarget = 2;
                    }
                    else if (this.teamA[3].stamina > 0 && this.teamA[3].fallTimer <= 0)
                    {
                        this.passTarget = 3;
                    }
                    else if (this.teamA[1].stamina > 0 && this.teamA[1].fallTimer <= 0)
                    {
                        this.passTarget = 1;
                    }
                    else
                    {
                        this.passHomingTimer = 0;
                        this.passTarget = 0;
                    }
                    if (this.passTarget == 0)
                    {
                        this.ball.kick(450 + StreetSoccerII.nextRandomBits() % 900, this.teamA[0].skill * 2000 / 90);
                    }
                    else
                    {
                        final int angle = this.angleTo(this.ball.posX, this.ball.posY, this.teamA[this.passTarget].posX, this.teamA[this.passTarget].posY);
                        this.ball.kick(angle, this.teamA[0].skill * 2000 / 90);
                        this.ball.resetTimer = 300;
                    }
                }
                else if (idx != 0)
                {
                    this.controlledPlayer = idx;
                    // Taking a loose ball, or being a player other than the active one, cancels
                    // any charge. Only the active player keeping its own ball keeps it.
                    if (this.ball.inPlay || idx != this.activePlayerIndex)
                    {
                        this.kickCharging = false;
                        this.kickCharge = 0;
                    }
                    this.ball.setOwner(idx);
                    // A player who was not the active one, or a homing pass receiver facing down,
                    // is turned to face up the field (900).
                    if (idx != this.activePlayerIndex)
                    {
                        this.teamA[idx].heading = 900;
                        this.teamA[idx].targetHeading = 900;
                    }
                    else if (this.passHomingTimer > 0 && idx == this.passTarget && this.teamA[idx].heading > 1800)
                    {
                        this.teamA[idx].heading = 900;
                        this.teamA[idx].targetHeading = 900;
                    }
                    // An armed fireTimer loads a 1600 charge with charging stopped, so the kick
                    // step of updateMatch treats it as a released shot.
                    if (this.fireTimer > 0)
                    {
                        this.kickCharging = false;
                        this.kickCharge = 1600;
                        this.teamA[idx].targetHeading = 900;
                        this.teamA[idx].heading = 900;
                    }
                    this.activePlayerIndex = idx;
                    this.passHomingTimer = 0;
                }
                this.fireTimer = 0;
            }
            if (Math.abs(this.teamB[idx].posX - this.ball.posX) < 300 && Math.abs(this.teamB[idx].posY - this.ball.posY) < 150 && this.ball.resetTimer < 1 && this.teamB[idx].isIdle())
            {
                // A teamB keeper not in a save state clears at once at a heading from 2250 to
                // 3149, towards teamA's goal.
                if (idx == 0 && this.teamB[0].state < 5)
                {
                    this.ball.kick(2250 + StreetSoccerII.nextRandomBits() % 900, this.teamB[0].skill * 2000 / 90);
                }
                else if (idx != 0)
                {
                    // A new teamB holder faces down the field (2700). switchCooldown 401 lets the
                    // user's side re-pick its player on the next eligible tick.
                    if (this.controlledPlayer != idx + 4)
                    {
                        this.switchCooldown = 401;
                        this.teamB[idx].heading = 2700;
                        this.teamB[idx].targetHeading = 2700;
                    }
                    this.controlledPlayer = idx + 4;
                    this.ball.setOwner(idx + 4);
                }
                this.passHomingTimer = 0;
                this.fireTimer = 0;
            }
        }
    }
    /**
     * Lets outfielders pick up bonuses within half the sprite sheet height in cells (world
     * distance / 40) on both axes. Type 1 gives stamina 1000 and kickTimer 1000, type 2
     * sprintTimer 10000 and type 0 tackleTimer 10000; only teamA pickups score. For each slot,
     * teamA player idx2 is tested before teamB player idx2, and the slot is freed on the first
     * pickup.
     */
    public final void collectBonus(final int dt)
    {
        final int halfSize = StreetSoccerII.spriteSheet.getHeight() >> 1;
        for (int idx = 0; idx < 4; ++idx)
        {
            if (this.bonusType[idx] != -1)
            {
                for (int idx2 = 1; idx2 < 4; ++idx2)
                {
                    if (Math.abs(this.teamA[idx2].posX - this.bonusX[idx]) / 40 < halfSize && Math.abs(this.teamA[idx2].posY - this.bonusY[idx]) / 40 < halfSize)
                    {
                        if (this.bonusType[idx] == 1)
                        {
                            this.teamA[idx2].stamina = 1000;
                            this.teamA[idx2].kickTimer = 1000;
                            this.scoreDelta = 40;
                        }
                        else if (this.bonusType[idx] == 2)
                        {
                            this.teamA[idx2].sprintTimer = 10000;
                            this.scoreDelta = 75;
                        }
                        else if (this.bonusType[idx] == 0)
                        {
                            this.teamA[idx2].tackleTimer = 10000;
                            this.scoreDelta = 40;
                        }
                        this.score += this.scoreDelta;
                        this.ballScreenX = this.teamA[idx2].getPosX();
                        // The score popup is placed one cell height above the collecting player.
                        this.ballScreenY = this.teamA[idx2].getPosY() - StreetSoccerII.cellHeight;
                        this.goalFlash = 1000;
                        this.bonusType[idx] = -1;
                        break;
                    }
                    else
                    {
                        if (Math.abs(this.teamB[idx2].posX - this.bonusX[idx]) / 40 >= halfSize || Math.abs(this.teamB[idx2].posY - this.bonusY[idx]) / 40 >= halfSize)
                        {
                            continue;
                        }
                        if (this.bonusType[idx] == 1)
                        {
                            this.teamB[idx2].stamina = 1000;
                            this.teamB[idx2].kickTimer = 1000;
                        }
                        else if (this.bonusType[idx] == 2)
                        {
                            this.teamB[idx2].sprintTimer = 10000;
                        }
                        else if (this.bonusType[idx] == 0)
                        {
                            this.teamB[idx2].tackleTimer = 10000;
                        }
                        this.bonusType[idx] = -1;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Handles sliding tackles between outfielders, skipping keepers, and lets teamB outfielders
     * start slides at the user's active player.
     */
    public final void checkCollisions(final int dt)
    {
        for (int idx = 1; idx < 4; ++idx)
        {
            // Only players in a slide (kickTimer 1..799) can knock opponents down.
            if (this.teamA[idx].kickTimer > 0 && this.teamA[idx].kickTimer < 800)
            {
                for (int idx2 = 1; idx2 < 4; ++idx2)
                {
                    if (Math.abs(this.teamA[idx].posX - this.teamB[idx2].posX) < 450 && Math.abs(this.teamA[idx].posY - this.teamB[idx2].posY) < 225 && this.teamB[idx2].fallTimer < 1)
                    {
                        final int heading = this.teamA[idx].heading - 900 + StreetSoccerII.nextRandomBits() % 1800;
                        this.teamB[idx2].heading = heading;
                        this.teamB[idx2].startFall();
                        this.scoreDelta = 50;
                        this.score += this.scoreDelta;
                        this.ballScreenX = this.teamB[idx2].getPosX();
                        this.ballScreenY = this.teamB[idx2].getPosY() - StreetSoccerII.cellHeight;
                        this.goalFlash = 1000;
                        // A felled holder drops the ball with the fall heading mirrored left to
                        // right (1800 - heading) at speed 500.
                        if (!this.ball.inPlay && idx2 + 4 == this.controlledPlayer)
                        {
                            this.ball.kick(1800 - heading, 500);
                        }
                        // A weak victim after 12 s of play triggers a duel event (match action 1)
                        // instead of losing stamina. Otherwise stamina drops but never below 50.
                        if (this.teamB[idx2].stamina < (30 + 7 * this.teamB[idx2].speedLevel / 10) * 1000 / 100 && this.matchTime > 12000)
                        {
                            StreetSoccerII.nextMatchAction = 1;
                            this.activePlayer[0] = idx;
                            this.activePlayer[1] = idx2;
                            this.matchTime = 0;
                        }
                        else
                        {
                            // A teamA slide costs speedLevel * 200 / 90, which is 200 at
                            // speedLevel 90. The duel test above uses (30 + 7 * speedLevel / 10) *
                            // 10, which is 930 at speedLevel 90.
                            this.teamB[idx2].stamina -= this.teamA[idx].speedLevel * 200 / 90;
                            this.teamB[idx2].stamina = Math.max(this.teamB[idx2].stamina, 50);
                        }
                    }
                }
            }
            if (this.teamB[idx].kickTimer > 0 && this.teamB[idx].kickTimer < 800)
            {
                for (int idx3 = 1; idx3 < 4; ++idx3)
                {
                    if (Math.abs(this.teamB[idx].posX - this.teamA[idx3].posX) < 450 && Math.abs(this.teamB[idx].posY - this.teamA[idx3].posY) < 225 && this.teamA[idx3].fallTimer < 1)
                    {
                        final int heading = this.teamB[idx].heading - 900 + StreetSoccerII.nextRandomBits() % 1800;
                        this.teamA[idx3].heading = heading;
                        this.teamA[idx3].startFall();
                        if (!this.ball.inPlay && idx3 == this.controlledPlayer)
                        {
                            this.ball.kick(1800 - heading, 500);
                            // When the felled player held the ball, the slide is cut short by
                            // clearing the slider's kickTimer.
                            this.teamB[idx].kickTimer = 0;
                        }
                        if (this.teamA[idx3].stamina < (30 + 7 * this.teamA[idx3].speedLevel / 10) * 1000 / 100 && this.matchTime > 12000)
                        {
                            StreetSoccerII.nextMatchAction = 1;
                            this.activePlayer[0] = idx3;
                            this.activePlayer[1] = idx;
                            this.matchTime = 0;
                        }
                        else
                        {
                            // A teamB slide costs speedLevel * 166 / 90, which is 166 at
                            // speedLevel 90, and stamina again stays at 50 or more.
                            this.teamA[idx3].stamina -= this.teamB[idx].speedLevel * 166 / 90;
                            this.teamA[idx3].stamina = Math.max(this.teamA[idx3].stamina, 50);
                        }
                    }
                }
            }
        }
        for (int idx = 1; idx < 4; ++idx)
        {
            // Each teamB outfielder projects a tip 800 ahead along its heading. If the tip and its
            // body bracket the user's active player on both axes, it may start a slide.
            final int tipX = this.teamB[idx].posX + 800 * cos(this.teamB[idx].heading) / 1000;
            final int tipY = this.teamB[idx].posY - 800 * sin(this.teamB[idx].heading) / 1000;
            final boolean overlapX = (tipX > this.teamA[this.activePlayerIndex].posX - 300 && this.teamB[idx].posX < this.teamA[this.activePlayerIndex].posX + 300) || (tipX < this.teamA[this.activePlayerIndex].posX + 150 && this.teamB[idx].posX > this.teamA[this.activePlayerIndex].posX - 150);
            final boolean overlapY = (tipY > this.teamA[this.activePlayerIndex].posY - 300 && this.teamB[idx].posY < this.teamA[this.activePlayerIndex].posY + 300) || (tipY < this.teamA[this.activePlayerIndex].posY + 150 && this.teamB[idx].posY > this.teamA[this.activePlayerIndex].posY - 150);
            if (overlapX && overlapY && this.teamA[this.activePlayerIndex].fallTimer < 1 && (this.ball.inPlay || this.controlledPlayer != idx + 4))
            {
                // The chance per tick is dt * speedLevel / 90 out of 250 when teamA player idx
                // holds the ball, and out of 800 otherwise. With dt 50 and speedLevel 90 that is
                // 20% or about 6%.
                if (!this.ball.inPlay && this.controlledPlayer == idx && StreetSoccerII.nextRandomBits() % 250 < dt * this.teamB[idx].speedLevel / 90)
                {
                    this.teamB[idx].kick();
                }
                else if (StreetSoccerII.nextRandomBits() % 800 < dt * this.teamB[idx].speedLevel / 90)
                {
                    this.teamB[idx].kick();
                }
            }
        }
    }
}
