/*
 * Runs a fishing minigame as a per-frame state machine: update advances physics and animations,
 * paint draws the current state, and key events move it from boot to idle, throw, hit and play,
 * then to a success or failure box. The aiming cursor x and the power bar level together pick one
 * of six landing zones, and that zone selects the hook animations, the wait before reeling and the
 * physics set. In play, holding the centre key pulls the hook up-right against a falling tension,
 * and releasing it lets the hook drift left and down. After the result box, settle records the
 * outcome in Hero and hands control back to MapScene. load must run before the first paint or
 * update, because both index backgrounds and sprites.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FishingScene extends Scene
{
	/**
	 * @param proficiency 钓鱼熟练度，决定等级
	 */
	public FishingScene(int proficiency)
	{
		this.proficiency = proficiency;
	}
	
	//状态常量
	public static final int STATE_BOOT = 0;
	public static final int STATE_IDLE = 1;//空闲状态
	public static final int STATE_THROW = 2;//抛出鱼钩
	public static final int STATE_HIT = 3;//命中判定
	public static final int STATE_PLAY = 4;//拉鱼状态
	public static final int STATE_FAILURE = 5;//失败结束
	public static final int STATE_SUCCESS = 6;//成功结束

	//当前状态
	public int state = STATE_BOOT;
	
	private int proficiency = 0;//熟练度
	private int tier = 0;//等级

	private Image[] backgrounds = null;
	private Animation[] sprites = null;
	private boolean reeling = false;//是否正在拉鱼
	private boolean movingLeft = false;//对准线是否正在向左移动
	private boolean powerStarted = false;//力量条是否已启动
	private int cursorX = GameConfig.screenCenterX;//对准线x坐标
	private boolean movingRight = false;//对准线是否正在向右移动
	/**
	 * Moves in steps of 4: it rises until it passes 146, reaching 148, then falls until it drops
	 * below 0.
	 */
	private int power = 0;//力量条进度(0-146)
	private boolean powerReturning = false;//力量条是否正在回缩
	/**
	 * Zone 1 to 6 from hitZone, or 0 when the landing point is in no zone.
	 */
	private int hitIndex = 0;//命中区域编号
	private int hookX = 0;//鱼钩x坐标
	private int hookY = 0;//鱼钩y坐标
	private int tick = 0;//时钟累计
	private int pullTicks = 0;//拉鱼时间累计
	private int velX = 0;//水平速度
	/**
	 * While reeling, this is the value calcTension returned for the frame, clamped at 0. The hook
	 * moves up by it and right by the same amount.
	 */
	private int velY = 0;//当前张力，也是拉鱼速度    
	private int speedMul = 0;//张力累积速度
	private int dragMul = 0;//张力恢复速度
	/**
	 * Running sum that calcSpeed adds tick * speedMul to, so the drift speed grows over time.
	 */
	private int accum = 0;
	/**
	 * Tension left while reeling. calcTension subtracts pullTicks * dragMul from it every frame.
	 */
	private int resistance = 0;
	private int frame = 0;//帧计数
	private int waitFrames = 0;//结果延迟帧计数
	/**
	 * Counts reeling frames with no tension left. It is cleared only when the centre key is
	 * released, so 30 such frames in one hold lose the fish.
	 */
	private int stalls = 0;//张力失效次数

	public final void paint(Graphics g)
	{
		drawBackground(g);
		//非启动状态绘制动画
		switch(state)
		{
			case STATE_BOOT://已绘制场景
				break;
			
			case STATE_IDLE:
				sprites[0].drawAt(g, cursorX, backgrounds[0].getHeight() - 10);
				break;
			
			case STATE_THROW:
				sprites[3].drawAt(g, 105, 25);

				g.setColor(0x053e40);
				if(!powerReturning)
				{
					g.fillRect(30 + power, 22, 146 - power, 6);
				}
				else//进度条返回
				{
					g.fillRect(30 + power, 22, 146 - power, 6);
				}
				break;
			
			case STATE_HIT://保留对准线
				//命中区域标记
				sprites[5].drawAt(g, cursorX, backgrounds[0].getHeight() - 26 - (power - 26 < 0 ? 0 : power - 26));
				sprites[4].drawAt(g, cursorX - 20, backgrounds[0].getHeight());
				break;
			
			case STATE_PLAY://拉鱼场景
				//场景
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawImage(backgrounds[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				//瞄准镜
				sprites[6].drawAt(g, hookX, hookY);

				//线
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0x52bdbd);
				// The line runs from the hook to the top-right corner of the screen.
				g.drawLine(hookX, hookY, GameConfig.screenWidth, 0);
				break;
			
			case STATE_FAILURE://结果框
			case STATE_SUCCESS:
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.setColor(0x392634);
				g.fillRect(GameConfig.screenCenterX - 88, GameConfig.screenCenterY - 16, 176, 32);
				g.setColor(0xffecba);
				// Anchor 17 is TOP | HCENTER, so the text is centred on the screen.
				g.drawString(state == STATE_SUCCESS ? "钓鱼成功" : "鱼跑掉了", GameConfig.screenCenterX, GameConfig.screenCenterY - 10, 17);
				break;
			
			default:
		}
	}

	public final void update()
	{
		//根据不同状态进行判定
		switch(state)
		{
			case STATE_BOOT://启动
				break;
			
			case STATE_IDLE://就绪状态，左右移动对准线
				if(movingLeft)//对准线是否正在向左移动
				{
					cursorX--;
					if(cursorX < 20)
					{
						cursorX = 20;
						movingLeft = false;
					}
				}

				if(movingRight)//对准线是否正在向右移动
				{
					cursorX++;
					if(cursorX > GameConfig.screenWidth - 20)
					{
						cursorX = GameConfig.screenWidth - 20;
						movingRight = false;
					}
				}

				// Only the cursor moves in this state; the throw does not start until the centre
				// key is pressed.
				sprites[0].nextFrame();//图钩子动画
				break;
			
			case STATE_THROW://抛出状态
				sprites[1].nextFrame();//图钩子动画
				if(powerStarted)//力量条是否已启动
				{
					if(!powerReturning)//进度条前进
					{
						power += 4;
						// The bar rises in 37 steps from 0 to 148 before it turns back.
						if(power > 146)
						{
							powerReturning = true;//切换到进度条回缩
						}
					}
					else//进度条返回
					{
						power -= 4;
						if(power < 0)
						{
							//结束进度增长跳出
							power = 0;
							sprites[1].setAnimation(0);
							hitIndex = hitZone(cursorX, backgrounds[0].getHeight() - 26 - (power - 26 < 0 ? 0 : power - 26));
							waitFrames = waitFramesFor(hitIndex);
							state = STATE_HIT;//结果转换到命中的情况
						}
					}
				}
				break;
			
			case STATE_HIT://命中判定
				//命中区域+探针动画帧更新
				if(sprites[5].animIndex == 6)//判定命中区域编号
				{
					boolean end = sprites[5].nextFrame();
					if(end)//若命中区域最后一帧，转换到命中区域停留帧
					{
						sprites[5].setAnimation(7);
					}
				}
				else if(sprites[5].animIndex == 26)
				{
					boolean end = sprites[5].nextFrame();
					if(end)//消失动画结束后进入拉鱼
					{
						state = STATE_PLAY;//命中转换到瞄准行动
						// Each zone has two hook animations, 8 + 2(zone-1) for drifting and one
						// more for reeling: zone 3 uses 12 and 13.
						sprites[6].setAnimation((hitIndex - 1) * 2 + 8);//瞄准镜编号对应区域使用两个帧
						hookX = GameConfig.screenCenterX;//瞄准镜位置
						hookY = GameConfig.screenCenterY;
						resetPhysics(hitIndex);
						frame = 0;
						waitFrames = 0;
					}
				}
				else
				{
					sprites[5].nextFrame();
				}

				//等待帧数用完后切换到消失动画
				if(--waitFrames == 0)
				{
					sprites[5].setAnimation(26);
				}

				sprites[4].nextFrame();//探针更新
				break;
			
			case STATE_FAILURE://结果框停留30帧后结算
			case STATE_SUCCESS:
				if(++waitFrames > 30)
				{
					settle();
				}
				break;
			
			case STATE_PLAY://拉鱼
				//瞄准镜更新
				sprites[6].nextFrame();
				if(!reeling)//根据速度物理自由移动
				{
					// The drift speed is recomputed only every 10th frame, so tick, and the growth
					// of accum, also advance only then.
					if((frame) % 10 == 0)
					{
						// calcSpeed returns velX + accum and the result is negated, so the speed
						// stays leftward and grows: 0 → -1 → -2 → -4 → -6 → -9.
						velX = -calcSpeed(hitIndex);
					}

					hookX += velX;

					velY = 1;
					hookY += velY;
					// The hook also sinks 1 pixel every frame, so from screen centre it fails at y
					// > 220 unless it is reeled in.
					if(hookX < 0 || hookY > 220)//瞄准镜开始越界，记录失败
					{
						state = STATE_FAILURE;
					}
				}
				else
				{
					// With resistance 10 and dragMul 1, successive frames give 9, 7, 4 and then 0,
					// so each hold lifts the hook 20 pixels before it stalls.
					velY = calcTension(hitIndex);
					if(velY <= 0)
					{
						velY = 0;
						if(++stalls >= 30)
						{
							state = STATE_FAILURE;
						}
					}

					hookY -= velY;
					if(hookY < 0)//成功条件
					{
						state = STATE_SUCCESS;
					}

					velX = velY;
					hookX += velX;
					if(hookX >= 230)
					{
						hookX = 230;
					}
				}

				frame++;
			// Reached only after frame++; it does nothing.
			default:
		}
	}

	/**归零物理部分*/
	private void resetPhysics(int zone)
	{
		// Every zone from 1 to 6 sets the same values. Any other zone leaves the previous values
		// in place.
		switch(zone)
		{
			case 1:
				accum = 0;
				resistance = 10;
				speedMul = 1;
				dragMul = 1;
				break;
			
			case 2:
				accum = 0;
				resistance = 10;
				speedMul = 1;
				dragMul = 1;
				break;
			
			case 3:
				accum = 0;
				resistance = 10;
				speedMul = 1;
				dragMul = 1;
				break;
			
			case 4:
				accum = 0;
				resistance = 10;
				speedMul = 1;
				dragMul = 1;
				break;
			
			case 5:
				accum = 0;
				resistance = 10;
				speedMul = 1;
				dragMul = 1;
				break;
			
			case 6:
				accum = 0;
				resistance = 10;
				speedMul = 1;
				dragMul = 1;
				break;
			
			default:
		}
	}

	/**自由移动中状态更新速度*/
	private int calcSpeed(int zone)
	{
		tick++;
		pullTicks++;

		switch(zone)
		{
			case 1:
				accum += tick * speedMul;
				return velX + accum;
			
			case 2:
				accum += tick * speedMul;
				return velX + accum;
			
			case 3:
				accum += tick * speedMul;
				return velX + accum;
			
			case 4:
				accum += tick * speedMul;
				return velX + accum;
			
			case 5:
				accum += tick * speedMul;
				return velX + accum;
			
			case 6:
				accum += tick * speedMul;
				return velX + accum;
			
			default:
		}
		return 0;
	}

	/**拉扯状态更新张力*/
	private int calcTension(int zone)
	{
		tick++;
		pullTicks++;

		switch(zone)
		{
			case 1:
				resistance -= pullTicks * dragMul;
				return resistance;
			
			case 2:
				resistance -= pullTicks * dragMul;
				return resistance;
			
			case 3:
				resistance -= pullTicks * dragMul;
				return resistance;
			
			case 4:
				resistance -= pullTicks * dragMul;
				return resistance;
			
			case 5:
				resistance -= pullTicks * dragMul;
				return resistance;
			
			case 6:
				resistance -= pullTicks * dragMul;
				return resistance;
			
			default:
		}
		return 0;
	}

	/**根据等级和命中区域返回命中后的等待帧数*/
	private int waitFramesFor(int zone)
	{
		// Tier comes from load. For example, tier 1 with zone 3 waits 130 frames and tier 4 with
		// zone 2 waits 40 frames.
		switch(tier)
		{
			case 1:
				return 100 + zone * 10;
			
			case 2:
				return 75 + zone * 10;
			
			case 3:
				return 50 + zone * 10;
			
			case 4:
				return 30 + zone * 5;
			
			case 5:
				return 30;
			
			default:
				return 0;
		}
	}

	/**有10%几率随机判定命中区域，否则根据落点判定，未落在任何区域返回0*/
	private static int hitZone(int px, int py)
	{
		int roll = GraphicsUtil.randomRange(1, 100);
		if(roll > 90)//有10%的几率随机判定区域
		{
			return GraphicsUtil.randomRange(1, 6);
		}
		
		//落点判定
		final int[][] zones =
		{
			{66, 80, 110, 150},
			{153, 80, 220, 120},
			{153, 121, 220, 202},
			{111, 80, 152, 202},
			{20, 80, 65, 150},
			{20, 151, 110, 202}
		};

		for(int i = 0; i < zones.length; i++)
		{
			if(px >= zones[i][0] && px <= zones[i][2] && py >= zones[i][1] && py <= zones[i][3])
			{
				return i + 1;
			}
		}
		return 0;
	}

	public final void onKey(int key)
	{
		switch(key)
		{
			case -7://右软键，退出
				// Both result states settle at once here. In any earlier state the scene is left
				// with no catch and no proficiency gain.
				if(state >= STATE_FAILURE)
				{
					settle();
					return;
				}
				MapScene.phase = 0;
				MapScene.state = 1;
				releaseAssets();
				return;
			
			case -6://左软键，确定
				if(state == STATE_BOOT)
				{
					state = STATE_IDLE;
					return;
				}
				break;

			case -5://中间键按下
				if (state == STATE_IDLE)//状态空闲退出并转到抛出
				{
					if(movingLeft)
					{
						movingLeft = false;
					}
					if(movingRight)
					{
						movingRight = false;
					}
					state = STATE_THROW;
				}
				else if(state == STATE_THROW)
				{
					if(!powerStarted)//启动力量条
					{
						powerStarted = true;
						sprites[1].setAnimation(1);
					}
					else//力量条已启动，直接判定命中
					{
						// A second press stops the bar early and lands at the bar's current
						// height, which ends the throw early.
						sprites[1].setAnimation(0);
						hitIndex = hitZone(cursorX, backgrounds[0].getHeight() - 26 - (power - 26 < 0 ? 0 : power - 26));
						waitFrames = waitFramesFor(hitIndex);
						state = STATE_HIT;
					}
				}
				else if(state == STATE_PLAY)//开始拉鱼
				{
					// Zeroing the counters restarts the tension curve from resistance 10 for this
					// hold.
					tick = 0;
					pullTicks = 0;
					reeling = true;

					sprites[6].setAnimation((hitIndex - 1) * 2 + 9);
					resetPhysics(hitIndex);
				}
				break;

			case -4://右移
				if(state == STATE_IDLE)
				{
					movingRight = true;
					if(movingLeft)
					{
						movingLeft = false;
					}
				}
				break;

			case -3://左移
				if(state == STATE_IDLE)
				{
					movingLeft = true;
					if(movingRight)
					{
						movingRight = false;
					}
				}
				break;

			default:
				break;
		}
	}

	public final void onKeyReleased(int key)
	{
		switch(key)
		{
			case -5://中间键松开
				if(state == STATE_PLAY)
				{
					//停止拉鱼并重置物理
					reeling = false;
					// Zeroing the counters and speeds makes the drift start again from rest after
					// every release.
					tick = 0;
					pullTicks = 0;
					sprites[6].setAnimation((hitIndex - 1) * 2 + 8);//使用对应区域两个帧
					stalls = 0;
					resetPhysics(hitIndex);
					velX = 0;
					velY = 0;
				}
				break;

			default:
				break;
		}
	}

	/**结算：成功时渔获计入statValues[hitIndex - 1]，熟练度按结果增长，返回地图*/
	private void settle()
	{
		if(state == STATE_SUCCESS)
		{
			// Zone n adds one to statValues[n - 1].
			Hero.statValues[hitIndex - 1]++;
		}
		// Success passes 2 and failure passes 1.
		Hero.raiseProficiency(1, state == STATE_SUCCESS ? 2 : 1);
		MapScene.phase = 0;
		MapScene.state = 1;
		releaseAssets();
	}

	private void releaseAssets()
	{
		// Once this has run, paint and update would index null arrays, so the scene needs load
		// before it is used again.
		if(backgrounds != null)
		{
			for(int n = 0; n < backgrounds.length; n++)
			{
				backgrounds[n] = null;
			}
			backgrounds = null;
		}

		if(sprites != null)
		{
			for(int n = 0; n < sprites.length; n++)
			{
				sprites[n] = null;
			}
			sprites = null;
		}
	}

	public final void load()
	{
		// The tier is fixed here from the proficiency passed at construction: 19 gives 1 and 20 gives 2;
		// 80 and above give 5.
		if (proficiency < 20)
			tier = 1;
		else if (proficiency < 40)
			tier = 2;
		else if (proficiency < 60)
			tier = 3;
		else if (proficiency < 80)
			tier = 4;
		else
			tier = 5;
		
		// Both arrays are rebuilt on every load, so calling load again starts the scene with fresh
		// animations.
		backgrounds = null;
		backgrounds = new Image[2];
		backgrounds[0] = GraphicsUtil.loadImage("/smallgame/diaoyuBJ1.png");
		backgrounds[1] = GraphicsUtil.loadImage("/smallgame/diaoyuBJ2.png");

		sprites = null;
		sprites = new Animation[8];
		for(int n = 0; n < sprites.length; n++)
		{
			// All eight sprites are built from the same "fish" data, and the setAnimation calls
			// below pick their sequences.
			sprites[n] = new Animation("fish", 0);
		}

		//初始化动画
		sprites[0].setAnimation(2);
		sprites[1].setAnimation(0);
		sprites[2].setAnimation(4);		
		sprites[3].setAnimation(5);
		sprites[4].setAnimation(3);
		sprites[5].setAnimation(6);
	}
	
    private void drawBackground(Graphics g)
	{
        // Anchor 20 below is TOP | LEFT. The bottom 93-pixel panel gets two light and two dark
        // nested borders.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
		g.drawImage(backgrounds[0], 0, 0, 20);
		g.setColor(0x133133);
		g.fillRect(0, GameConfig.screenHeight - 93, GameConfig.screenWidth, 93);
		g.setColor(0xc6d25d);
		g.drawRect(1, GameConfig.screenHeight - 93 + 1, GameConfig.screenWidth - 2, 91);
		g.drawRect(2, GameConfig.screenHeight - 93 + 2, GameConfig.screenWidth - 4, 89);
		g.setColor(0x303030);
		g.drawRect(3, GameConfig.screenHeight - 93 + 3, GameConfig.screenWidth - 6, 87);
		g.drawRect(4, GameConfig.screenHeight - 93 + 4, GameConfig.screenWidth - 8, 85);
		// Sprites 1 and 2 are drawn in every state, because paint always draws the background
		// first.
		sprites[1].drawAt(g, 18, 26);
		sprites[2].drawAt(g, 105, 25);
	}
}
