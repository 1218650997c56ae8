Squirrels drop in and walk. Select one with 5.
#3 Press 4: it climbs the next wall.
#5 Press 6: it tunnels through it.
