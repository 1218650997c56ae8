Keep the others back.
#2 Press 3: it sets a blocker that turns them round.
