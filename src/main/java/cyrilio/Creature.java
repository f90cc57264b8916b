/*
 * Models one creature on a grid whose state is advanced by each call to update(). update()
 * dispatches on behavior. Idle snaps step to the facing frame. Moving runs moveStep(), which asks
 * GameView whether the next tile is free and shifts x or y by one. The directed action runs
 * updateAttack(), which plays two frames and calls GameView.hitActorAhead. counters[0] is shared
 * by these paths as a divider, so frames change only every third tick; afterwards zero or negative
 * blood feeds back into GameView's state and experience.
 */
package cyrilio;

//生物实体（NPC / 玩家等）
public class Creature {
    public int x;           //位置x
    public int y;           //位置y
    public int width;       //实体的宽度
    public int height;      //实体的高度
    public int entityId;    //生物实体的标识符
    public int type;        //实体的类型
    /**
     * Holds the last GameView.checkMoveTile answer; -1 marks a tick with no probe, and only 0 lets
     * moveStep call move.
     */
    public int moveResult;  //前方格子的地图数据（用于碰撞检测）
    public int behavior;    // 0 = 静止, 1 = 移动, 3 = 定向动作（步骤 40-47）
    public int direction;   //方向（朝上、朝下、朝左、朝右）
    public int step;        //当前移动步数，用于动画帧切换
    /**
     * counters[0] cycles 0,1,2 and gates frame changes in moveStep and updateAttack; counters[2]
     * counts down by one per update and stops at 0.
     */
    public int[] counters = new int[3];     //状态计数器 
    public int speed;
    public int blood;       //生命值（hp）
    public boolean isFoe;       //指示敌人
    public boolean attackStance;    //攻击姿态（true 时每次更新 step += 20）
    public byte[] bytes = new byte[4];  //类型附带属性
    //Steps:
    //0 face up, 1-4 moving up, 5 face down, 6-9 moving down,
    //10 face left, 11-14 moving left, 15 face right, 16-19 moving right
    //attackStance adds 20; 40-47 are the frames of behavior 3; -1 after a foe dies
        {
        step = -1;
    }

    public void init(int x, int y, int width, int height, int direction, int type, int entityId, int hp, boolean isFoe) {
        System.out.println("x:   " + x + "  y:  " + y + "  w:  " + width + "   h:  " + height + "    direction:   " + direction + "   type:  " + type + "   id:   " + entityId + "   blood:   " + hp);
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.direction = direction;
        this.type = type;
        this.entityId = entityId;
        blood = hp;
        this.isFoe = isFoe;   //是否是敌人
        if (isFoe) {
            attackStance = true;
        } else {
            attackStance = false;
        }
        moveResult = -1;
        behavior = 0;   //初始化为静止态
        resetState();
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;    //初始化计数器
        }

    }

    /**
     * Each int is narrowed to a signed byte, so 200 is stored as -56; bytes[2] is later passed to
     * GameView.gainExperience.
     */
    public void setBytes(int b0, int b1, int b2, int b3) {
        bytes[0] = (byte) b0;
        bytes[1] = (byte) b1;
        bytes[2] = (byte) b2;
        bytes[3] = (byte) b3;
    }

    /**
     * Plays two frames for the current facing, 40+2*direction and then the next one. Trace for
     * direction 0 with counters[0] at 0: call 1 sets 40; calls 2 and 3 hold it while the counter
     * wraps to 0; call 4 sets 41 and hits the actor ahead; call 7 returns behavior to 0 and
     * restores the standing frame.
     */
    private void updateAttack() {
        switch (direction) {
            case 0:
                if (step == 40) {
                    if (counters[0] == 0) {
                        step = 41;
                        GameView.hitActorAhead(entityId, 0);
                    }
                } else if (step == 41) {
                    if (counters[0] == 0) {
                        behavior = 0;
                        resetState();
                    }
                } else {
                    step = 40;
                }
                counters[0]++;
                counters[0] %= 3;
                break;

            case 1:
                if (step == 42) {
                    if (counters[0] == 0) {
                        step = 43;
                        GameView.hitActorAhead(entityId, 1);
                    }
                } else if (step == 43) {
                    if (counters[0] == 0) {
                        behavior = 0;
                        resetState();
                    }
                } else {
                    step = 42;
                }
                counters[0]++;
                counters[0] %= 3;
                break;

            case 2:
                if (step == 44) {
                    if (counters[0] == 0) {
                        step = 45;
                        GameView.hitActorAhead(entityId, 2);
                    }
                } else if (step == 45) {
                    if (counters[0] == 0) {
                        behavior = 0;//回到静止
                        resetState();
                    }
                } else {
                    step = 44;
                }
                counters[0]++;
                counters[0] %= 3;
                break;

            case 3:
                if (step == 46) {
                    if (counters[0] == 0) {
                        step = 47;
                        GameView.hitActorAhead(entityId, 3);
                    }
                } else if (step == 47) {
                    if (counters[0] == 0) {
                        behavior = 0;
                        resetState();
                    }
                } else {
                    step = 46;
                }
                counters[0]++;
                counters[0] %= 3;
                break;

            default:
                break;
        }
    }

    /**
     * Puts step on the standing frame of the facing (direction*5, so direction 3 gives 15) and
     * restarts the frame divider.
     */
    private void resetState() {
        step = direction * 5;
        counters[0] = 0;
    }

    private void moveStep() {
        moveResult = -1;        //先重置为-1
        // Strips the +20 attack offset that update adds, so 23 becomes 3; -1 stays -1 because
        // Java's remainder keeps the sign.
        step %= 20;
        switch (direction) {
            case 0:
                // A frame outside this facing's 0-4 band means the creature just turned or was
                // idle, so it gets the standing frame and does not move this tick.
                if (step < 0 || step >= 5) {
                    step = 0;
                    return;
                }
                if (counters[0] == 0) {
                    step++;
                    if (step == 5) {
                        step = 1;
                    }
                }
                counters[0]++;
                counters[0] %= 3;
                // The tile ahead is probed on every call, not only when the frame changes, so the
                // creature can move one tile per call.
                moveResult = GameView.checkMoveTile(entityId, x, y - 1);
                if (moveResult == 0) {
                    move(0, -1);    //向上移动
                }
                break;

            case 1:
                if (step < 5 || step >= 10) {
                    step = 5;
                    return;
                }
                if (counters[0] == 0) {
                    step++;
                    if (step == 10) {
                        step = 6;
                    }
                }
                counters[0]++;
                counters[0] %= 3;
                moveResult = GameView.checkMoveTile(entityId, x, y + 1);
                if (moveResult == 0) {
                    move(0, 1);     //向下移动
                }
                break;

            case 2:
                if (step < 10 || step >= 15) {
                    step = 10;
                    return;
                }
                if (counters[0] == 0) {
                    step++;
                    if (step == 15) {
                        step = 11;
                    }
                }
                counters[0]++;
                counters[0] %= 3;
                moveResult = GameView.checkMoveTile(entityId, x - 1, y);
                if (moveResult == 0) {
                    move(-1, 0);    //向左移动
                }
                break;

            case 3:
                if (step < 15 || step >= 20) {
                    step = 15;
                    direction = 3;
                    return;
                }
                if (counters[0] == 0) {
                    step++;
                    if (step == 20) {
                        step = 16;
                    }
                }
                counters[0]++;
                counters[0] %= 3;
                moveResult = GameView.checkMoveTile(entityId, x + 1, y);
                if (moveResult == 0) {
                    move(1, 0);     //向右移动
                }
                break;
        }
    }

    //实体状态更新
    public void update() {
        // Behavior 2 and other values change no frame, but the death check and countdown below
        // still run.
        switch (behavior) {
            case 0:
                resetState();
                if (attackStance) {
                    // Shifts idle and walking frames into the 20-39 attack-stance range; behavior
                    // 3 already uses 40-47.
                    step += 20;
                }
                break;

            case 1:
                moveStep();
                if (attackStance) {
                    step += 20;
                }
                break;

            case 3:
                updateAttack();
                break;
        }
        // Runs on every update while blood is 0 or less, after the behavior step, so the step set
        // here replaces the frame just chosen.
        if (blood <= 0) {
            // Types 0 and 3 each switch GameView.gameState and set a pause of 60; other types
            // change only foe fields.
            if (type == 0) {
                GameView.gameState = 7;
                GameView.pauseTimer = 60;
            } else if (type == 3) {
                GameView.gameState = 8;
                GameView.pauseTimer = 60;
            }
            if (isFoe) {
                step = -1;
                GameView.gainExperience(bytes[2]);
            }
        }
        if (counters[2] > 0) {
            counters[2]--;
        }
    }

    //移动固定格子
    public void move(int dx, int dy) {
        // moveStep passes offsets of one; no bounds are checked here.
        x += dx;
        y += dy;
        System.out.println("x:" + x + "y:" + y);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
