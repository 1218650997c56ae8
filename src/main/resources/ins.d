Squirrels drop in and walk on their own.
Move the selector with the arrows or 2, 4, 6, 8; 1, 3, 7, 9 move it diagonally.
Press 5 on a squirrel to select it.
Then give it a task:
1 rope down a ledge,
2 bridge over a drop,
3 blocker that turns the others,
4 climb up a wall,
5 dig down,
6 tunnel through a wall.
0 drops the selection.
* switches fast time.
The left and right soft keys open the menu.
