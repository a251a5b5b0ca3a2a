/**
 * Positions use the same 40-to-1 scale as players; height is how far above the ground it is drawn.
 */
public final class Ball {
	public int posX = 0;
	public int posY = 0;
	public int height = 0;
	public int kickTimer = 0;
	public int speed = 0;
	public int resetTimer = 0;
	public int heading = 0;
	public int lastOwner = -1;
	public int airTime = 0;
	public int mirrorY = 0;
	private int fieldWidth;
	private int fieldHeight;
	private int phase = 0;
	public boolean inPlay;
	public boolean turningRight = false;
	public boolean turningLeft = false;
	public int[] particleX = new int[10];
	public int[] particleY = new int[10];
	public int[] particleLife = new int[10];

	public Ball(int width, int height) {
		this.fieldWidth = width;
		this.fieldHeight = height;
		this.posX = this.fieldWidth / 2;
		this.posY = this.fieldHeight / 2;
		this.inPlay = true;
		this.height = 0;
		this.speed = 0;
		this.kickTimer = 0;
	}

	public final int getBounceLevel() {
		// Three levels: 0 on or near the ground, 1 above 66, 2 above 133.
		return this.height > 133 ? 2 : (this.height > 66 ? 1 : 0);
	}

	public final int getPosX() {
		return this.posX / 40;
	}

	public final int getDrawY() {
		return (this.posY - this.height) / 40;
	}

	/**
	 * Taking possession stops the ball and starts a 1000 ms reset; phase 200 is the dribble
	 * midpoint.
	 */
	public final void setOwner(int owner) {
		if (owner != this.lastOwner) {
			this.resetTimer = 1000;
			this.lastOwner = owner;
			this.inPlay = false;
			this.height = 0;
			this.speed = 0;
			this.kickTimer = 0;
			this.phase = 200;
			this.airTime = 0;
		}

	}

	public final void kick(int heading, int speed) {
		this.inPlay = true;
		// Stronger kicks wait longer, e.g. speed 2000 gives 1300 ms.
		this.resetTimer = 300 + 1000 * speed / 2000;
		this.heading = heading;
		this.speed = speed;
		this.kickTimer = this.speed;
		this.lastOwner = -1;
		this.height = 0;
		this.turningRight = false;
		this.turningLeft = false;
		if (this.heading <= 1800) {
			this.mirrorY = this.posY;
		} else {
			this.mirrorY = this.fieldHeight - this.posY;
		}

		// Speeds of 2400 and more count as lofted shots.
		if (this.speed >= 2400) {
			this.airTime = 2500;
		}

	}

	public final void updateTrajectory(int delta, int carrierHeading, int newHeading, int carrierX, int carrierY) {
		this.heading = newHeading;
		this.posX = carrierX + 200 * MatchEngine.cos(carrierHeading) / 1000;
		if (carrierHeading <= 1800) {
			this.posY = carrierY - 200 * MatchEngine.sin(carrierHeading) / 1000;
		} else {
			this.posY = carrierY;
		}

		// While the carrier runs straight the ball swings ahead and back; phase goes round 0..399
		// at a quarter speed in its first half.
		if (carrierHeading == this.heading) {
			this.posX = this.posX + Math.abs(this.phase - 200) * MatchEngine.cos(carrierHeading) / 1000;
			this.posY = this.posY - Math.abs(this.phase - 200) * MatchEngine.sin(carrierHeading) / 1000;
			if (this.phase < 200) {
				this.phase += delta >> 2;
			} else {
				this.phase += delta;
			}

			this.phase %= 400;
		} else {
			this.phase = 200;
		}

		if (this.resetTimer > 0) {
			this.resetTimer -= delta;
		}

		this.bounceOffWalls();
	}

	public final void bounceOffWalls() {
		// The mouth is 2000 wide around the centre; a dead ball held by owner 0..3 on this line is
		// not a goal.
		if (this.posY > this.fieldHeight - 1 && this.posX > this.fieldWidth - 2000 >> 1 && this.posX < this.fieldWidth + 2000 >> 1) {
			if (this.speed == 0 && !this.inPlay && this.lastOwner < 4) {
				return;
			}

			MatchEngine.addGoal(false);
			this.posY = this.fieldHeight + 200;
			this.speed = 0;
			this.height = 0;
			this.kickTimer = 0;
			StreetSoccerII.nextMatchAction = 8;
			return;
		} else if (this.posY < 1 && this.posX > this.fieldWidth - 2000 >> 1 && this.posX < this.fieldWidth + 2000 >> 1) {
			if (this.speed == 0 && !this.inPlay && this.lastOwner > 3) {
				return;
			}

			MatchEngine.addGoal(true);
			this.posY = -200;
			this.speed = 0;
			this.height = 0;
			this.kickTimer = 0;
			StreetSoccerII.nextMatchAction = 8;
			return;
		} else if (this.posX > this.fieldWidth) {
			this.posX = this.fieldWidth;
			if (this.speed > 0) {
				// Reflects off a side wall and halves the speed; 1800 - h can go negative, hence
				// the wrap.
				this.heading = 1800 - this.heading;
				if (this.heading < 0) {
					this.heading += 3600;
				}

				this.speed /= 2;
			}
		} else if (this.posX < 0) {
			this.posX = 0;
			if (this.speed > 0) {
				this.heading = 1800 - this.heading;
				if (this.heading < 0) {
					this.heading += 3600;
				}

				this.speed /= 2;
			}
		}

		// A stopped ball outside the goal area is kept 100 inside the bottom line.
		if (this.posY > this.fieldHeight - 100 && this.speed == 0 && (this.posX < this.fieldWidth / 2 - 1333 || this.posX > this.fieldWidth / 2 + 1333)) {
			this.posY = this.fieldHeight - 100;
		}

		if (this.posY > this.fieldHeight) {
			this.posY = this.fieldHeight;
			if (this.speed > 0) {
				this.heading = 3600 - this.heading;
				this.speed /= 2;
			}
		} else if (this.posY < 0) {
			this.posY = 0;
			if (this.speed > 0) {
				this.heading = 3600 - this.heading;
				this.speed /= 2;
			}
		}

	}

	public final void updatePhysics(int delta) {
		// Curl bends only balls heading upward at speeds above 500, a third of a tenth-degree per
		// ms.
		if (this.turningLeft && this.heading < 1800 && this.speed > 500) {
			this.heading -= delta / 3;
			this.heading = Math.max(0, this.heading);
		} else if (this.turningRight && this.heading < 1800 && this.speed > 500) {
			this.heading += delta / 3;
			this.heading = Math.min(1800, this.heading);
		}

		this.posX = this.posX + (this.speed >> 2) * delta * MatchEngine.cos(this.heading) / 1000 / 90;
		this.posY = this.posY - (this.speed >> 2) * delta * MatchEngine.sin(this.heading) / 1000 / 90;
		if (this.speed > 0) {
			this.speed -= delta >> 1;
			this.speed = Math.max(this.speed, 0);
		}

		if (this.resetTimer > 0) {
			this.resetTimer -= delta;
		}

		if (this.kickTimer > 0) {
			this.height += delta / 6;
			this.height = Math.min(200, this.height);
			this.kickTimer -= delta << 1;
		} else if (this.height > 0) {
			this.height -= delta / 6;
			this.height = Math.max(0, this.height);
		} else if (this.kickTimer < 1 && this.height < 1 && this.speed > 375) {
			this.kickTimer = 3 * this.speed / 2;
		}

		this.bounceOffWalls();
	}

	public final void updateParticles(int delta) {
		for (int index = 0; index < 10; ++index) {
			this.particleLife[index] = this.particleLife[index] - delta;
			if (this.particleLife[index] <= 0) {
				this.particleLife[index] = StreetSoccerII.nextRandomBits() % 300;
				// Particles are placed in 16.16 fixed point.
				this.particleX[index] = this.getPosX() << 16;
				this.particleY[index] = this.getDrawY() << 16;
			}
		}

	}
}
