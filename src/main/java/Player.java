/**
 * Field player or keeper (role 0) with one timer per action; headings are tenths of a degree in
 * 0..3599, so 900 is straight up the screen.
 */
public final class Player {
	/**
	 * Times are in milliseconds; turnTimer and actionTimer count up, the other action timers count
	 * down in advance.
	 */
	public int turnTimer = 0;
	public int actionTimer = 0;
	public int slideTimer = 0;
	public int kickTimer = 0;
	public int fallTimer = 0;
	/**
	 * Counts down after a kick ends; advance only decrements it here.
	 */
	private int cooldown = 0;
	public int posX = 0;
	public int posY = 0;
	public int pose = 0;
	public boolean swapSide = false;
	public int heading = 0;
	public int targetHeading = 0;
	public int stamina = 0;
	public int speedLevel = 0;
	public int baseSpeed = 0;
	public int skill = 0;
	/**
	 * Shared by all players and needed before any player is reset, moved or clamped; they use the
	 * same 40-times scale as the positions.
	 */
	public static int fieldWidth;
	public static int fieldHeight;
	public int role = 0;
	public int state = 0;

   /**
    * Time since the last turn; decideMove keeps the old target heading until this reaches 300.
    */
   private int idleTimer;
   
   public int sprintTimer; //timer for sprinting
   public int tackleTimer;
   public int passTimer;
   
   private boolean mirrored;

	public Player() {
		this.idleTimer = 0;
	}

	public Player(boolean mirrored, int speedLevel, int baseSpeed, int skill, int role) {
		this.idleTimer = 0;
		this.mirrored = mirrored;
		this.speedLevel = speedLevel;
		this.baseSpeed = baseSpeed;
		this.skill = skill;
		// Below 1 the player neither decides nor moves and is drawn fallen.
		this.stamina = 1000;
		this.role = role;
	}

	/**
	 * posX must be set before this, since a mirrored player's heading depends on the half it
	 * stands in.
	 */
	public final void reset() {
		this.slideTimer = 0;
		this.fallTimer = 0;
		this.kickTimer = 0;
		// Mirrored players face diagonally toward the centre line depending on which half they
		// stand in; others face 2700, straight down.
		if (this.posX < fieldWidth >> 1 && this.mirrored) {
			this.targetHeading = this.heading = 450;
		} else if (this.mirrored) {
			this.targetHeading = this.heading = 1350;
		} else {
			this.targetHeading = this.heading = 2700;
		}

		this.actionTimer = 0;
		this.state = 0;
		// The pose is derived from state and heading, so it is updated after both are set.
		this.updatePose();
		this.sprintTimer = 0;
		this.tackleTimer = 0;
		this.passTimer = 0;
	}

	/**
	 * Picks the sprite frame; frames sit in rows of three, and swapSide means the chosen column is
	 * flipped left to right.
	 */
	public final void updatePose() {
		this.swapSide = false;
		if (this.role == 0) {
			this.pose = 0;
			// A walking keeper changes frame half way through the 500 ms cycle that advance keeps.
			if (this.state == 1 && this.actionTimer > 250) {
				this.pose += 3;
			} else if (this.state != 7 && this.state != 9 || this.actionTimer >= 666) {
				if (this.state != 7 && this.state != 9) {
					if (this.state == 5 && this.actionTimer < 666) {
						this.pose += 5;
					} else if (this.state == 5) {
						this.pose += 4;
					} else if (this.state == 8 && this.actionTimer < 333) {
						this.pose += 2;
					} else if (this.state == 8) {
						++this.pose;
					} else if ((this.state == 6 || this.state == 10) && this.actionTimer < 333) {
						this.pose += 5;
					} else if (this.state == 6 || this.state == 10) {
						this.pose += 4;
					}
				} else {
					++this.pose;
				}
			} else {
				this.pose += 2;
			}

			if (this.pose > 2) {
				this.swapSide = true;
			}

			// Unmirrored keepers are shifted by 6 and then folded back by the two subtractions
			// below, so the final pose always lands in 0..2.
			if (!this.mirrored) {
				this.pose += 6;
			}

			if (this.pose > 8) {
				this.pose -= 3;
			}

			if (this.pose > 2) {
				this.pose -= 3;
			}
		} else {
			// Eight 45-degree sectors of three frames each; heading 1350 gives sector 3, pose 9.
			this.pose = (this.heading % 3600) / 450 * 3;
			// Exhausted players show the fallen frame regardless of what else is active.
			if (this.stamina < 1) {
				this.pose = 26;
			} else if (this.slideTimer > 0) {
				++this.pose;
			} else if (this.kickTimer > 0) {
				++this.pose;
			} else if (this.fallTimer > 0) {
				this.pose = 26;
				// Falls facing roughly right (below 900 or above 2700) use the frame three further
				// on.
				if (this.heading < 900 || this.heading > 2700) {
					this.pose += 3;
				}
			} else if (this.actionTimer < (1000 - 4 * this.baseSpeed) / 2 && this.actionTimer > (1000 - 4 * this.baseSpeed) / 4) {
				this.pose += 2;
			} else if (this.actionTimer > 3 * (1000 - 4 * this.baseSpeed) / 4) {
				this.pose += 2;
			}

			// Sprites exist only for some directions; the other sectors reuse another row with the
			// columns mirrored.
			if (this.pose > 8) {
				this.swapSide = true;
				if (this.pose < 12) {
					this.pose -= 6;
				} else if (this.pose < 15) {
					this.pose -= 12;
				} else if (this.pose < 18) {
					this.pose -= 3;
				} else {
					this.pose -= 9;
					this.swapSide = false;
				}
			}
		}

		if (this.swapSide) {
			// Column 0 swaps with 2 and column 1 stays, e.g. pose 5 becomes 3.
			int flippedColumn = 3 - this.pose % 3 - 1;
			this.pose = this.pose / 3 * 3 + flippedColumn;
		}

	}

	/**
	 * Positions are kept at 40 times the drawing scale; these return drawing coordinates.
	 */
	public final int getPosX() {
		return this.posX / 40;
	}

	public final int getPosY() {
		return this.posY / 40;
	}

	/**
	 * Sets heading and state from the ball. Mirrored players flip ball Y and heading, so the logic
	 * always sees its own goal at the top.
	 */
	public final void decideMove(int delta, int ballX, int ballY, int ballSpeed, int ballHeading, int ballHeight, boolean ballFree, int ownerIndex, int supportFlag, int coverFlag) {
		// An exhausted player keeps its last heading and state.
		if (this.stamina >= 1) {
			int targetX = fieldWidth >> 1;
			int targetY = fieldHeight >> 1;
			if (this.role == 0) {
				// A negative actionTimer is the recovery after a dive; it counts back up to 0 at
				// most delta per call, and dives are blocked until it does.
				if (this.actionTimer < 0) {
					this.actionTimer += Math.min(-this.actionTimer, delta);
				}

				int localY = this.posY;
				if (this.mirrored) {
					ballY = fieldHeight - ballY;
					ballHeading = 3600 - ballHeading;
					localY = fieldHeight - this.posY;
				}

				// The own goal is at the top, so a larger ballY is farther away: past half the
				// keeper waits 200 from its line at the centre, past an eighth it stands a
				// twentieth of the height out within 500 of the centre, and closer it follows the
				// ball's Y within 3000 or 2000 of the centre.
				if (ballY > fieldHeight >> 1) {
					targetX = fieldWidth >> 1;
					targetY = 200;
				} else if (ballY > fieldHeight >> 3) {
					targetY = fieldHeight / 20;
					targetX = Math.max((fieldWidth >> 1) - 500, ballX);
					targetX = Math.min((fieldWidth >> 1) + 500, targetX);
				} else if (ballFree && Math.abs(this.posX - ballX) < 500) {
					targetY = ballY;
					targetX = Math.max((fieldWidth >> 1) - 3000, ballX);
					targetX = Math.min((fieldWidth >> 1) + 3000, targetX);
				} else {
					targetY = ballY;
					targetX = Math.max((fieldWidth >> 1) - 2000, ballX);
					targetX = Math.min((fieldWidth >> 1) + 2000, targetX);
				}

				// States 5 and above are dives and must not be replaced by walking.
				if (this.state < 5) {
					this.state = 1;
					// chooseHeading falls back to the value passed in, so a keeper already at the
					// target faces up.
					this.heading = this.chooseHeading(targetX, targetY, this.posX, localY, 900);
					if (this.mirrored) {
						// Back to screen headings; the modulo turns 3600 into 0.
						this.heading = 3600 - this.heading;
						this.heading %= 3600;
					}
				}

				int ballSin = MatchEngine.sin(ballHeading);
				// Zero is swapped for 1 to avoid dividing by zero; the sine is scaled by 1000, so
				// reachTime is in milliseconds.
				if (ballSin == 0) {
					ballSin = 1;
				}

				// E.g. a gap of 400 at a sine of 800 gives 500 ms.
				int reachTime = Math.abs(ballY - localY) * 1000 / ballSin;
				// Dive only for a fast ball travelling toward the goal line (heading strictly
				// between 0 and 1800) that arrives within a second.
				if (ballSpeed > 250 && this.state < 5 && reachTime < 1000 && ballHeading < 1800 && ballHeading > 0 && this.actionTimer > -1) {
					// x where the ball crosses the keeper's line
					int crossX = ballX + reachTime * MatchEngine.cos(ballHeading) / 1000;
					// The keeper reaches 270 either side; farther crossings within 2000 of the
					// centre get a sideways dive, higher balls (above 100) a raised one.
					if (crossX > this.posX + 270 && crossX < fieldWidth / 2 + 2000) {
						this.actionTimer = 0;
						if (ballHeight > 100) {
							this.state = 7;
						} else {
							this.state = 8;
						}

						this.heading = 0;
					} else if (crossX < this.posX - 270 && crossX > fieldWidth / 2 - 2000) {
						this.actionTimer = 0;
						if (ballHeight > 100) {
							this.state = 5;
						} else {
							this.state = 6;
						}

						this.heading = 1800;
					} else if (crossX < this.posX + 270 && crossX > this.posX - 270) {
						this.actionTimer = 0;
						if (ballHeight > 100) {
							this.state = 9;
						} else {
							this.state = 10;
						}

						this.heading = 2700;
					}

					// Only dives are flipped back here; a keeper that did not dive keeps the
					// heading already flipped above.
					if (this.mirrored && this.state >= 5) {
						this.heading = 3600 - this.heading;
						this.heading %= 3600;
					}
				}

				// Owners 0..3 and 4..7 are the two sides; this branch rushes an opponent in
				// possession close in front.
				if (!ballFree && (this.mirrored && ownerIndex > 3 || !this.mirrored && ownerIndex < 4) && Math.abs(ballY - localY) < 250 && Math.abs(ballX - this.posX) < 1500 && this.state < 5 && this.actionTimer > -1) {
					// A rush is a low dive (6, 8 or 10) at the carrier; a carrier more than 300
					// farther from the goal gets a diagonal away from it, one more than 50 nearer
					// a diagonal toward it.
					if (ballX < this.posX - 300) {
						this.heading = 1800;
						if (ballY > localY + 300) {
							this.heading = 2250;
						} else if (ballY < localY - 50) {
							this.heading = 1350;
						}

						this.state = 6;
					} else if (ballX > this.posX + 300) {
						this.heading = 0;
						if (ballY > localY + 300) {
							this.heading = 3150;
						} else if (ballY < localY - 50) {
							this.heading = 450;
						}

						this.state = 8;
					} else {
						this.heading = 2700;
						if (ballY < localY - 50) {
							this.heading = 900;
						}

						this.state = 10;
					}

					if (this.mirrored) {
						this.heading = 3600 - this.heading;
						this.heading %= 3600;
					}
				}
			} else {
				int localY = this.posY;
				// The fallback is flipped too, so chooseHeading sees it in the same frame as the
				// target.
				int currentTarget = this.targetHeading;
				if (this.mirrored) {
					ballY = fieldHeight - ballY;
					ballHeading = 3600 - ballHeading;
					localY = fieldHeight - this.posY;
					currentTarget = 3600 - currentTarget;
				}

				// The ball is in the player's own half, the top one in this frame.
				if (ballY < fieldHeight >> 1) {
					if (ballSpeed < 250 && ballFree) {
						if (this.role == 3 && supportFlag > 0) {
							targetX = fieldWidth >> 1;
							targetY = 3 * fieldHeight / 5;
						} else {
							targetX = ballX;
							targetY = ballY;
						}
					} else if (ballFree) {
						// Aims where the ball will be: the lead grows with the square of the
						// speed, e.g. speed 800 gives 100*800*cos/1000/90 along the heading.
						int leadX = ballX + (ballSpeed >> 3) * ballSpeed * MatchEngine.cos(ballHeading) / 1000 / 90;
						int leadY = ballY - (ballSpeed >> 3) * ballSpeed * MatchEngine.sin(ballHeading) / 1000 / 90;
						if (this.role == 3) {
							targetX = leadX;
							targetY = 3 * fieldHeight / 5;
						} else {
							targetX = leadX;
							targetY = leadY;
						}
					} else if (!ballFree && (this.mirrored && ownerIndex > 3 || !this.mirrored && ownerIndex < 4)) {
						if (this.role == 3 && supportFlag > 0) {
							targetX = ballX;
							targetY = fieldHeight >> 1;
						} else if (this.role == 2 && supportFlag > 0) {
							targetX = ballX;
							targetY = ballY;
						} else if (ballY - localY < fieldHeight / 5) {
							targetX = ballX;
							// The shift by 1 doubles the Y gap; a player far off to the side of
							// the carrier heads 500 ahead of the ball.
							if (Math.abs(this.posX - ballX) > (localY - ballY) << 1 && ballY < localY + 500) {
								targetY = ballY - 500;
							} else if (Math.abs(this.posX - ballX) >= (ballY - localY) / 2 && ballY >= localY) {
								targetY = localY;
							} else {
								targetY = ballY;
							}
						} else {
							targetY = 3 * fieldHeight / 10;
							// Holds a line at 3/10 height, two thirds of the ball's distance from
							// the centre.
							targetX = (fieldWidth >> 1) + (ballX - fieldWidth / 2 << 1) / 3;
						}
					} else if (!ballFree) {
						if (this.role == 3) {
							if (ballX < fieldWidth >> 1) {
								// Spreads to the far side of the pitch from the ball, wrapping by
								// half the width.
								targetX = ballX + (fieldWidth >> 1);
							} else {
								targetX = ballX - (fieldWidth >> 1);
							}

							targetY = fieldHeight >> 1;
						} else if (this.role == 2) {
							if (ballX < fieldWidth >> 1) {
								targetX = ballX + (fieldWidth >> 1);
							} else {
								targetX = ballX - (fieldWidth >> 1);
							}

							targetY = ballY;
						} else {
							if (ballX < fieldWidth >> 1) {
								// Other roles offset by a quarter of the width and stay an eighth
								// of the height nearer their goal.
								targetX = ballX + (fieldWidth >> 2);
							} else {
								targetX = ballX - (fieldWidth >> 2);
							}

							targetY = ballY - (fieldHeight >> 3);
						}
					}
				} else if (this.role == 1 && coverFlag > 0) {
					// Halfway between the centre and the ball in X, e.g. a ball 1000 right of
					// centre gives 500 right; Y at a quarter of the height.
					targetX = (fieldWidth >> 1) + (ballX - fieldWidth / 2) / 2;
					targetY = fieldHeight >> 2;
				} else if (ballSpeed < 500 && ballFree) {
					targetX = ballX;
					targetY = ballY;
				} else if (ballFree) {
					int leadX = ballX + (ballSpeed >> 3) * ballSpeed * MatchEngine.cos(ballHeading) / 1000 / 90;
					int leadY = ballY - (ballSpeed >> 3) * ballSpeed * MatchEngine.sin(ballHeading) / 1000 / 90;
					targetX = leadX;
					if (this.role == 3) {
						targetY = leadY;
					} else if (leadY > 3 * fieldHeight / 4 && coverFlag > 0) {
						targetY = 3 * fieldHeight / 4;
					} else {
						targetY = leadY;
					}
				} else if (!ballFree && (this.mirrored && ownerIndex > 3 || !this.mirrored && ownerIndex < 4)) {
					if (this.role != 3) {
						targetX = ballX;
						if (ballY > 3 * fieldHeight / 4 && coverFlag > 0) {
							targetY = 3 * fieldHeight / 4;
						} else {
							targetY = ballY;
						}
					} else {
						targetX = ballX;
						targetY = ballY;
					}
				} else if (!ballFree) {
					if (this.role == 3) {
						if (ballX < fieldWidth >> 1) {
							targetX = ballX + (fieldWidth >> 1);
						} else {
							targetX = ballX - (fieldWidth >> 1);
						}

						if (ballY < 5 * fieldHeight / 6) {
							targetY = ballY + fieldHeight / 8;
						} else {
							targetY = ballY;
						}
					} else {
						if (ballX < fieldWidth >> 1) {
							targetX = ballX + (fieldWidth >> 2);
						} else {
							targetX = ballX - (fieldWidth >> 2);
						}

						targetY = ballY - fieldHeight / 6;
					}
				}

				// The current target is passed as the fallback so small offsets do not change
				// direction.
				int newHeading = this.chooseHeading(targetX, targetY, this.posX, localY, currentTarget);
				if (this.mirrored) {
					newHeading = 3600 - newHeading;
				}

				// hold the current target heading for a short delay after turning
				if (this.idleTimer < 300) {
					this.idleTimer += delta;
					// Until then the newly computed heading is discarded.
					newHeading = this.targetHeading;
				}

				// Mirroring can give exactly 3600; the modulo keeps it in 0..3599.
				this.setTargetHeading(newHeading % 3600);
			}
		}

	}

	public final void advance(int delta) {
		if (this.stamina >= 1) {
			int speed = this.baseSpeed;
			// Sprinting adds a third, e.g. baseSpeed 60 becomes 80.
			if(this.sprintTimer>0){
				this.sprintTimer -= delta;
				speed = this.baseSpeed*4/3;
			}
     		// These timers only run down here and can end up to one frame below 0.
     		if(this.tackleTimer>0)
     			this.tackleTimer-=delta;
     		if(this.passTimer>0)
     			this.passTimer-=delta;
			if(this.role==0){
				if (this.state<5) {
                    // Steps over 100 ms are capped so one long frame cannot jump the animation;
                    // a negative timer is the dive recovery, which only decideMove counts back.
                    if (this.actionTimer >= 0) {
                        this.actionTimer+=Math.min(delta,100);
                        // The 500 ms cycle updatePose reads for the keeper's walk frame.
                        this.actionTimer%=500;
                    }
                   // Keepers move at baseSpeed and ignore sprinting; e.g. baseSpeed 90 over 50 ms
                   // at cosine 1000 moves 50 in X.
                   this.posX += this.baseSpeed * delta * MatchEngine.cos(this.heading) / 1000 / 90;
                   this.posY -= this.baseSpeed * delta * MatchEngine.sin(this.heading) / 1000 / 90;
            	} else {
                	this.actionTimer+=Math.min(delta,100);
                	// After a dive longer than a second the keeper returns to state 0 and gets a
                	// 2000 ms recovery, counted back in decideMove.
                	if(this.actionTimer>1000){
                		this.state = 0;
                		this.actionTimer = -2000;
                	}
                	this.posX += this.baseSpeed*2 * delta * MatchEngine.cos(this.heading) / 1000 / 90;
               		// Dives move twice as fast sideways and half as fast vertically.
               		this.posY -= this.baseSpeed/2 * delta * MatchEngine.sin(this.heading) / 1000 / 90;
            	}
            }else{
				if (this.cooldown > 0) {
					this.cooldown -= delta;
				}
				
				// A slide freezes the player and skips the clamp and pose update until it runs
				// out.
				if (this.slideTimer > 0) {
					this.slideTimer -= delta;
					return;
				} else if (this.kickTimer > 0) {
					this.kickTimer -= delta;
					// A kick carries the player forward at one and a half times speed.
					this.posX += 3*speed/2 * delta * MatchEngine.cos(this.heading) / 1000 / 90;
					this.posY -= 3*speed/2 * delta * MatchEngine.sin(this.heading) / 1000 / 90;
					this.clampToField();
					if (this.kickTimer < 0) {
						// An 800 ms cooldown follows the kick.
						this.cooldown = 800;
						this.kickTimer = 0;
					}
					return;
				} else if (this.fallTimer > 0) {
					this.fallTimer -= delta;
					// A fall keeps sliding forward only in its first half, slowing as fallTimer
					// drops from 2500 to 1250.
					if (this.fallTimer > 1250) {
						this.posX += speed*this.fallTimer/2500 * delta * MatchEngine.cos(this.heading) / 1000 / 90;
						this.posY -= speed*this.fallTimer/2500 * delta * MatchEngine.sin(this.heading) / 1000 / 90;
					}
					this.clampToField();
					if(this.fallTimer<1)
						this.heading = 0;
					return;
				} else {
					// Turns go in 45-degree steps, one per (140 - speed) ms; speed must stay below
					// 140 or the division fails.
					if (this.heading != this.targetHeading) {
						idleTimer = 0;
						this.turnTimer += delta;

						int steps = this.turnTimer / (140 - speed);
						// A difference of more than four sectors is shorter the other way round,
						// e.g. 0 to 3150 is seven steps one way or one step back.
						int sectors = (this.targetHeading - this.heading) / 450;
						int shortest;
						if (sectors > 4) {
							shortest = 8 - sectors;
						} else if (sectors < -4) {
							shortest = -8 - sectors;
						} else {
							shortest = sectors;
						}

						// Turns no more sectors than the time allows in this call; the remainder
						// is kept by the modulo below.
						shortest = Math.min(Math.abs(shortest), steps);
						// Adds when the target is at most four sectors higher or more than four
						// lower; e.g. 0 to 3150 gives 7 sectors, so it subtracts one step and
						// wraps to 3150.
						if (this.targetHeading > this.heading && sectors < 5 || this.targetHeading < this.heading && sectors < -4) {
							this.heading += 450 * shortest;
							this.heading %= 3600;
						} else {
							this.heading -= 450 * shortest;
							if (this.heading < 0) {
								this.heading += 3600;
							}
						}

						this.turnTimer %= 140 - speed;
						// A turn restarts the walk cycle.
						this.actionTimer = 0;
					} else {
						this.posX += speed * delta * MatchEngine.cos(this.heading) / 1000 / 90;
						this.posY -= speed * delta * MatchEngine.sin(this.heading) / 1000 / 90;
						this.actionTimer += Math.min(delta, 100);
						// speed must stay below 250 so the cycle length stays positive.
						this.actionTimer %= 1000 - 4 * speed;
					}
				}
			}

			// Reached by keepers and by plain walking or turning; slides, kicks and falls return
			// earlier.
			this.clampToField();
			this.updatePose();
		}
	}

	/**
	 * A slide cancels sprint, pass and tackle timers.
	 */
	public final void startSlide() {
		// The slide lasts 250 ms.
		this.slideTimer = 250;
		this.sprintTimer = 0;
		this.passTimer = 0;
		this.tackleTimer = 0;
		this.updatePose();
	}

	public final void kick() {
		// A kick starts only when no fall, slide or kick is running.
		if (this.isIdle()) {
			this.kickTimer = 800;
			this.updatePose();
		}
	}

	/**
	 * A fall already running is not restarted.
	 */
	public final void startFall() {
		if (this.fallTimer > 0) {
			return;
		}
		this.slideTimer = 0;
		this.kickTimer = 0;
		this.fallTimer = 2500;
		this.sprintTimer = 0;
		this.passTimer = 0;
		this.tackleTimer = 0;
		this.updatePose();
	}

	/**
	 * turnTimer restarts only on a real change, so setting the same target every frame does not
	 * stall turning.
	 */
	public final void setTargetHeading(int newTarget) {
		if (newTarget != this.targetHeading) {
			this.targetHeading = newTarget;
			this.turnTimer = 0;
		}

	}

	public final void clampToField() {
		// Keeps 50 from the side lines and 100 from the goal lines, in position units.
		this.posX = Math.max(50, this.posX);
		this.posX = Math.min(fieldWidth - 50, this.posX);
		this.posY = Math.max(100, this.posY);
		this.posY = Math.min(fieldHeight - 100, this.posY);
		// A negative stamina confines the player to a smaller inner area.
		if (this.stamina < 0) {
			this.posX = Math.max(250, this.posX);
			this.posX = Math.min(fieldWidth - 250, this.posX);
			this.posY = Math.max(450, this.posY);
			this.posY = Math.min(fieldHeight - 450, this.posY);
		}
	}

	public final int projectY(int x, int y) {
		// fieldHeight must be at least 3 or this divides by zero; e.g. fieldHeight 9000 maps y
		// 3000 to 270, plus 3 per unit of skill.
		return this.skill * 270 / 90 + y * 270 / (fieldHeight / 3);
	}

	public final int projectX(int x, int y) {
		return 3 * x * 150 / 400 + this.skill * 150 * y / (90 * (fieldHeight / 3));
	}

	/**
	 * Chooses one of eight directions; a dead zone of 100 in X and 50 in Y keeps the fallback.
	 * Unmirrored players start moving up after only 10.
	 */
	public final int chooseHeading(int targetX, int targetY, int fromX, int fromY, int fallback) {
		// Y grows down the screen, so a larger targetY lies below; diagonals are tested before
		// straight moves.
		int result = fallback;
		if (targetX > fromX + 100 && targetY > fromY + 50) {
			result = 3150;
		} else if (targetX > fromX + 100 && (targetY < fromY - 50 || !this.mirrored && targetY < fromY - 10)) {
			result = 450;
		} else if (targetX < fromX - 100 && targetY > fromY + 50) {
			result = 2250;
		} else if (targetX < fromX - 100 && (targetY < fromY - 50 || !this.mirrored && targetY < fromY - 10)) {
			result = 1350;
		} else if (targetX > fromX + 100) {
			result = 0;
		} else if (targetX < fromX - 100) {
			result = 1800;
		} else if (targetY > fromY + 50) {
			result = 2700;
		} else if (targetY < fromY - 50 || !this.mirrored && targetY < fromY - 10) {
			result = 900;
		}

		return result;
	}

	public final boolean isIdle() {
		// The cooldown and the sprint, pass and tackle timers are not checked.
		return this.fallTimer <= 0 && this.slideTimer <= 0 && this.kickTimer <= 0;
	}
}
