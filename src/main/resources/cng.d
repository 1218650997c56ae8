Well done!
Every squirrel has found its way.
Thanks for playing.
